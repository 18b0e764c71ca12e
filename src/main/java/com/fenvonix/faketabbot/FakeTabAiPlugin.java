/*
 * Bootstraps the fake-player tab-list plugin. onEnable checks that PacketEvents is present and its
 * API is ready, and picks up LuckPerms if it is available. It then connects the database, loads
 * the fake-player store, builds the services that share it, registers the command and listeners,
 * and starts the chat, auto-connect and tab-order timers. syncTabOrderNow is where every refresh
 * ends: it ranks real players and online fakes, hands that order to TabListService and pushes a
 * snapshot to the proxy. Prefix lookups complete through futures and hop back to the main thread
 * before they touch the tab list, and onDisable and reloadPlugin stop the timers before removing
 * entries or rebuilding services.
 */
package com.fenvonix.faketabbot;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.fenvonix.faketabbot.command.FakeTabCommand;
import com.fenvonix.faketabbot.listener.CommandBridgeListener;
import com.fenvonix.faketabbot.listener.PlayerChatListener;
import com.fenvonix.faketabbot.listener.PlayerJoinListener;
import com.fenvonix.faketabbot.listener.ServerPingListener;
import com.fenvonix.faketabbot.model.FakePlayerProfile;
import com.fenvonix.faketabbot.service.AutoConnectService;
import com.fenvonix.faketabbot.service.FakeActionService;
import com.fenvonix.faketabbot.service.FakeChatService;
import com.fenvonix.faketabbot.service.FakeTabExpansion;
import com.fenvonix.faketabbot.service.GeminiService;
import com.fenvonix.faketabbot.service.GuiManager;
import com.fenvonix.faketabbot.service.LuckPermsService;
import com.fenvonix.faketabbot.service.ProxyMessenger;
import com.fenvonix.faketabbot.service.SkinService;
import com.fenvonix.faketabbot.service.SmartFallbackChatEngine;
import com.fenvonix.faketabbot.service.TabListService;
import com.fenvonix.faketabbot.store.DatabaseManager;
import com.fenvonix.faketabbot.store.FakePlayerStore;
import com.fenvonix.faketabbot.util.TextColorUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main plugin entrypoint for FakeTabAi.
 */
public class FakeTabAiPlugin extends JavaPlugin {

    /**
     * Service fields stay null until onEnable gets past both dependency checks, which is why
     * onDisable tests each one before use.
     */
    private FakePlayerStore store;
    private LuckPermsService luckPermsService;
    private TabListService tabListService;
    private GeminiService geminiService;
    private FakeChatService fakeChatService;
    private AutoConnectService autoConnectService;
    private DatabaseManager databaseManager;
    /**
     * Repeating tab-order timer; startTabOrderSync cancels the previous one first, so only one
     * runs at a time.
     */
    private BukkitTask tabOrderTask;
    private SkinService skinService;
    private FakeActionService fakeActionService;
    private GuiManager guiManager;
    private ProxyMessenger proxyMessenger;
    private SmartFallbackChatEngine fallbackChatEngine;

    @Override
    public void onEnable() {
        // Defaults are written and the config-version key is added before any service reads the
        // config.
        saveDefaultConfig();
        migrateConfig();

        // Both spellings of the plugin name are tried; if neither is found, the plugin disables
        // itself and returns before any service exists.
        Plugin packetEvents = Bukkit.getPluginManager().getPlugin("packetevents");
        if (packetEvents == null) {
            packetEvents = Bukkit.getPluginManager().getPlugin("PacketEvents");
        }
        if (packetEvents == null) {
            getLogger().severe("PacketEvents is required for FakeTabAiPlugin.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // LuckPerms is optional: luckPerms stays null when the plugin is absent or its API throws,
        // and that null is passed on to LuckPermsService.
        LuckPerms luckPerms = null;
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            try {
                luckPerms = LuckPermsProvider.get();
            } catch (Exception ex) {
                getLogger().warning("LuckPerms found but API not ready: " + ex.getMessage());
            }
        } else {
            getLogger().info("LuckPerms not found. Using config/Vault fallback for prefixes and weights.");
        }

        // The plugin being installed is not enough; the API object and its player manager must
        // also exist, otherwise startup is aborted the same way.
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || api.getPlayerManager() == null) {
                throw new IllegalStateException("PacketEvents API not initialized yet");
            }
        } catch (Exception ex) {
            getLogger().severe("Dependency bootstrap failed: " + ex.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The database is connected before the store is created and loaded, and the store is
        // loaded before any service or listener that reads it is built.
        this.databaseManager = new DatabaseManager(this);
        this.databaseManager.connect();
        this.store = new FakePlayerStore(this);
        this.store.load();

        this.fallbackChatEngine = new SmartFallbackChatEngine(this);
        this.luckPermsService = new LuckPermsService(this, luckPerms);
        this.tabListService = new TabListService(this);
        this.geminiService = new GeminiService(this);
        // The chat service receives the store, LuckPerms and AI services directly rather than
        // fetching them through the plugin getters.
        this.fakeChatService = new FakeChatService(this, this.store, this.luckPermsService, this.geminiService);
        this.autoConnectService = new AutoConnectService(this);
        this.skinService = new SkinService(this);
        this.fakeActionService = new FakeActionService(this);
        this.guiManager = new GuiManager(this);
        this.proxyMessenger = new ProxyMessenger(this);

        // Command and listeners are registered only after every service exists, because listeners
        // can fire as soon as they are registered.
        registerCommand();
        registerListeners();

        // Startup syncs are staggered: the full refresh runs at 20 ticks, ensureLuckPermsUsers
        // queues a sync at 40 and another follows at 60, which is one, two and three seconds at 20
        // ticks per second.
        ensureLuckPermsUsers();
        this.fakeChatService.start();
        startTabOrderSync();
        this.autoConnectService.start();
        Bukkit.getScheduler().runTaskLater(this, this::refreshAllFakePlayers, 20L);
        Bukkit.getScheduler().runTaskLater(this, this::syncTabOrderNow, 60L);

        getLogger().info("FakeTabAiPlugin enabled. Loaded fake players: " + this.store.getAll().size()
                + " (LuckPerms sync scheduled)");
    }

    @Override
    public void onDisable() {
        // Timers stop first, so no sync or chat task runs while fakes are being removed and the
        // store saved.
        if (this.tabOrderTask != null) {
            this.tabOrderTask.cancel();
            this.tabOrderTask = null;
        }
        if (this.fakeChatService != null) {
            this.fakeChatService.stop();
        }
        if (this.autoConnectService != null) {
            this.autoConnectService.stop();
        }
        // Every stored fake, not only online ones, is removed from all viewers' tab lists before
        // the store is saved.
        if (this.store != null) {
            for (FakePlayerProfile fake : this.store.getAll()) {
                this.tabListService.removeForAll(fake.getUuid());
            }
            this.store.save();
        }
        // The database is disconnected last, after the save.
        if (this.databaseManager != null) {
            this.databaseManager.disconnect();
        }
    }

    /**
     * If plugin.yml lacks the command, startup continues without it; one executor object serves
     * both execution and tab completion.
     */
    private void registerCommand() {
        PluginCommand cmd = getCommand("faketab");
        if (cmd == null) {
            getLogger().severe("Command faketab missing in plugin.yml");
            return;
        }
        FakeTabCommand executor = new FakeTabCommand(this);
        cmd.setExecutor(executor);
        cmd.setTabCompleter(executor);
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        PlayerChatListener chatListener = new PlayerChatListener(this.fakeChatService);
        Bukkit.getPluginManager().registerEvents(chatListener, this);
        chatListener.registerPaperAsyncChatBridge(this);
        Bukkit.getPluginManager().registerEvents(new CommandBridgeListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ServerPingListener(this), this);

        // The placeholder expansion is registered only when PlaceholderAPI is installed, so the
        // plugin runs without it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new FakeTabExpansion(this).register();
        }
    }

    /**
     * Only adds the key when it is absent, setting version 1; an existing config-version is left
     * unchanged whatever its value.
     */
    private void migrateConfig() {
        if (!getConfig().contains("config-version")) {
            getLogger().info("Migrating old config.yml to add config-version...");
            getConfig().set("config-version", 1);
            saveConfig();
        }
    }

    /**
     * Each stored fake is checked against the configured default group, which falls back to
     * member; the tab-order sync is deferred 40 ticks rather than run here.
     */
    private void ensureLuckPermsUsers() {
        String defaultGroup = getConfig().getString("fake-players.default-group", "member");
        for (FakePlayerProfile fake : this.store.getAll()) {
            this.luckPermsService.ensureGroupIfMissing(fake.getUuid(), fake.getName(), defaultGroup);
        }
        Bukkit.getScheduler().runTaskLater(this, () -> syncTabOrderNow(), 40L);
    }

    /**
     * Only the config-driven services are rebuilt here. The store, database, LuckPermsService,
     * TabListService, menu and fallback chat engine keep their existing instances, and the AI and
     * chat services, which the chat listener holds, re-read the config in place.
     */
    public void reloadPlugin() {
        // The config is reloaded before services are stopped and rebuilt, so the new instances
        // read fresh values.
        reloadConfig();
        if (this.fakeChatService != null) {
            this.fakeChatService.stop();
        }
        if (this.autoConnectService != null) {
            this.autoConnectService.stop();
        }
        
        // Reinitialize services that depend on config
        this.geminiService.reloadConfig();
        // The stopped auto-connect service is discarded and replaced, while the chat service is
        // restarted in its existing instance.
        this.autoConnectService = new AutoConnectService(this);
        this.skinService = new SkinService(this);
        this.fakeActionService = new FakeActionService(this);
        this.proxyMessenger = new ProxyMessenger(this);

        this.fakeChatService.start();
        this.autoConnectService.start();
        // startTabOrderSync cancels the old timer, so a changed order-sync-seconds takes effect
        // without doubling the task.
        startTabOrderSync();
        refreshAllFakePlayers();
        getLogger().info("Plugin configuration reloaded.");
    }

    /**
     * Only online fakes are refreshed; each refresh triggers its own sync once its prefix arrives,
     * and the trailing call syncs at once with current data.
     */
    public void refreshAllFakePlayers() {
        for (FakePlayerProfile fake : this.store.getOnline()) {
            refreshFakePlayer(fake);
        }
        syncTabOrderNow();
    }

    public void refreshFakePlayer(FakePlayerProfile fake) {
        // getPrefix returns a future whose callback may run off the main thread, so the tab update
        // is rescheduled onto the server thread before it touches TabListService or the config.
        this.luckPermsService.getPrefix(fake.getUuid(), fake.getName()).thenAccept(prefix ->
                Bukkit.getScheduler().runTask(this, () -> {
                    String display = formatTabName(prefix, fake.getName());
                    // Only a fake still online when the task runs gets an entry.
                    if (fake.isOnline()) this.tabListService.addOrUpdateForAll(fake, display);
                    syncTabOrderNow();
                }));
    }

    /**
     * Same as refreshFakePlayer but sends the entry to one viewer only; the order sync that
     * follows still goes to everyone.
     */
    public void refreshFakePlayerForViewer(FakePlayerProfile fake, Player viewer) {
        this.luckPermsService.getPrefix(fake.getUuid(), fake.getName()).thenAccept(prefix ->
                Bukkit.getScheduler().runTask(this, () -> {
                    String display = formatTabName(prefix, fake.getName());
                    if (fake.isOnline()) this.tabListService.addOrUpdateForViewer(viewer, fake, display);
                    syncTabOrderNow();
                }));
    }

    public void syncTabOrderNow() {
        // Returns at once when the plugin is not enabled, so no tab or proxy update is sent then.
        if (!isEnabled()) {
            return;
        }
        List<RankedEntry> ranked = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Real players are weighted by the configured default group name, falling back to
            // default here, while fakes use their own group.
            int weight = this.luckPermsService.getLoadedWeight(player.getUniqueId(),
                    getConfig().getString("fake-players.default-group", "default"));
            ranked.add(new RankedEntry(player.getUniqueId(), player.getName(), player.getPing(), weight, false));
        }

        for (FakePlayerProfile fake : this.store.getOnline()) {
            // Each sync nudges every online fake's ping, so the pings shown in the tab list change
            // on every timer run.
            fake.fluctuatePing();
            int weight = this.luckPermsService.getLoadedWeight(fake.getUuid(), fake.getGroup());
            ranked.add(new RankedEntry(fake.getUuid(), fake.getName(), fake.getPing(), weight, true));
        }

        // With no real or fake players there is nothing to order, and the proxy sync below is
        // skipped too.
        if (ranked.isEmpty()) {
            return;
        }

        // Boolean order puts false first, so real players precede fakes; within each side, weight
        // 100 sorts before 10, and ties fall back to the lowercase name compared under
        // Locale.ROOT.
        ranked.sort(Comparator
                // Real players always above fakes.
                .comparing(RankedEntry::fake)
                // Higher LuckPerms weight first.
                .thenComparing(Comparator.comparingInt(RankedEntry::weight).reversed())
                // Stable alphabetical fallback.
                .thenComparing(r -> r.name().toLowerCase(Locale.ROOT)));

        List<TabListService.TabOrderEntry> ordered = new ArrayList<>(ranked.size());
        // Real players take orders 0, 1, 2 and so on while fakes start at 1000: with two real
        // players and two fakes, the orders are 0, 1, 1000, 1001, keeping the two ranges apart
        // while fewer than 1000 real players are online.
        int realOrder = 0;
        int fakeOrder = 1000;
        for (RankedEntry entry : ranked) {
            int order = entry.fake() ? fakeOrder++ : realOrder++;
            ordered.add(new TabListService.TabOrderEntry(
                    entry.uuid(),
                    entry.name(),
                    entry.ping(),
                    order,
                    entry.fake()));
        }

        // Scoreboard-based ordering is always applied; the list-order packet is also sent only
        // when tab.use-list-order-packet is true, which defaults to false.
        this.tabListService.applyScoreboardOrderForAll(ordered);
        if (getConfig().getBoolean("tab.use-list-order-packet", false)) {
            this.tabListService.updateListOrderForAll(ordered);
        }
        // Every change to the fakes ends here, so one snapshot carries each of them to the proxy.
        this.proxyMessenger.syncAll();
    }

    private void startTabOrderSync() {
        if (this.tabOrderTask != null) {
            this.tabOrderTask.cancel();
            this.tabOrderTask = null;
        }

        // The interval is clamped to at least 2 seconds and converted at 20 ticks per second: the
        // default 8 gives 160 ticks, and a configured 1 becomes 2, or 40 ticks. The first run
        // comes after one interval, not immediately.
        long seconds = Math.max(2L, getConfig().getLong("tab.order-sync-seconds", 8L));
        long ticks = seconds * 20L;
        this.tabOrderTask = Bukkit.getScheduler().runTaskTimer(this, this::syncTabOrderNow, ticks, ticks);
    }

    /**
     * Sort key for each tab entry; fake marks stored fakes so they can be ranked and numbered
     * separately from real players.
     */
    private record RankedEntry(UUID uuid, String name, int ping, int weight, boolean fake) {}

    /**
     * A null prefix becomes empty; with the default format, prefix &c[Admin] and name Steve give
     * &c[Admin] Steve before colorizing.
     */
    public String formatTabName(String prefix, String name) {
        String format = getConfig().getString("format.tab-name", "%prefix%%name%");
        String raw = format.replace("%prefix%", prefix == null ? "" : prefix).replace("%name%", name);
        return TextColorUtil.colorize(raw);
    }

    /**
     * Same substitution as formatTabName plus %message%; the default format puts a gray arrow
     * between name and message, and colorize runs on the whole line, message included.
     */
    public String formatChatLine(String prefix, String name, String message) {
        String format = getConfig().getString("format.chat", "%prefix%%name% &7➠ &7%message%");
        String raw = format.replace("%prefix%", prefix == null ? "" : prefix)
                .replace("%name%", name)
                .replace("%message%", message);
        return TextColorUtil.colorize(raw);
    }

    /**
     * getStore and getFakePlayerStore return the same instance.
     */
    public FakePlayerStore getStore() {
        return this.store;
    }

    public FakePlayerStore getFakePlayerStore() {
        return this.store;
    }

    public LuckPermsService getLuckPermsService() {
        return this.luckPermsService;
    }

    public TabListService getTabListService() {
        return this.tabListService;
    }

    public SkinService getSkinService() {
        return this.skinService;
    }

    public FakeActionService getFakeActionService() {
        return this.fakeActionService;
    }

    public GuiManager getGuiManager() {
        return this.guiManager;
    }

    public ProxyMessenger getProxyMessenger() {
        return this.proxyMessenger;
    }

    public GeminiService getGeminiService() {
        return this.geminiService;
    }

    public FakeChatService getFakeChatService() {
        return this.fakeChatService;
    }

    /**
     * reloadPlugin stops and replaces this service, and replaces the skin, action and proxy
     * services too, so a reference kept from before a reload points to an old instance.
     */
    public AutoConnectService getAutoConnectService() {
        return this.autoConnectService;
    }

    public DatabaseManager getDatabaseManager() {
        return this.databaseManager;
    }

    public SmartFallbackChatEngine getFallbackChatEngine() {
        return this.fallbackChatEngine;
    }
}
