// Stand-in for a Paper server: loads plug-ins, fires their events, runs their commands and keeps the online players.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, Messenger {
    private final File folder;
    private final PrintStream out;
    final StandInScheduler scheduler = new StandInScheduler();
    final StandInScoreboard scoreboard = new StandInScoreboard();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, JavaPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<Plugin, Set<String>> outgoingChannels = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    /** The thread that builds the server runs its ticks. */
    private final Thread mainThread = Thread.currentThread();

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Prints one line as the console shows it, colour codes as &x. */
    void print(String line) {
        synchronized (out) {
            out.println(line.replace('\u00A7', '&'));
            out.flush();
        }
    }

    /** Enables the stand-in plug-ins: packetevents, PlaceholderAPI, and LuckPerms when the server folder holds luckperms.yml. */
    public void enableStandIns(boolean packetEvents) {
        if (packetEvents) {
            enableStandIn("packetevents", () -> PacketEvents.setAPI(new PacketEventsAPI<Object>() {
                @Override
                public PlayerManager getPlayerManager() {
                    return (player, packet) -> ((StandInPlayer) player).receive(packet);
                }
            }));
        }
        enableStandIn("PlaceholderAPI", () -> { });
        File luckPerms = new File(folder, "luckperms.yml");
        if (luckPerms.isFile()) {
            enableStandIn("LuckPerms", () -> StandInLuckPerms.register(luckPerms));
        }
    }

    private void enableStandIn(String name, Runnable onEnable) {
        enable(new JavaPlugin() {
            @Override
            public void onEnable() {
                onEnable.run();
            }
        }, name, Map.of());
    }

    /** Loads and enables the plug-in that plugin.yml at this address describes. */
    public void loadPlugin(ClassLoader loader, URL descriptor) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Object key : declared.keySet()) {
                String label = String.valueOf(key).toLowerCase(Locale.ROOT);
                own.put(label, new PluginCommand(label, plugin));
            }
        }
        commands.putAll(own);
        enable(plugin, String.valueOf(yml.get("name")), own);
    }

    private void enable(JavaPlugin plugin, String name, Map<String, PluginCommand> own) {
        plugin.init(this, name, new File(folder, "plugins/" + name), logger(name), own);
        plugins.put(name, plugin);
        plugin.getLogger().info("Enabling " + name);
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, ex);
            disablePlugin(plugin);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                print("[" + name + "] " + record.getLevel() + " " + record.getMessage() + (thrown == null ? "" : ": " + thrown));
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Disables every plug-in, the loaded one first, and waits for async work to end. */
    public void stop() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        loaded.forEach(this::disablePlugin);
        scheduler.pool.shutdown();
        try {
            scheduler.pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        PacketEvents.setAPI(null);
        PlaceholderAPI.unregisterAll();
        StandInLuckPerms.unregister();
        print("[console] Server stopped");
    }

    // ---- Console actions ----

    StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    void join(String name) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(this, name, 20 + Math.floorMod(name.hashCode(), 60));
        players.add(player);
        for (StandInPlayer viewer : players) {
            viewer.addRealEntry(player);
            player.addRealEntry(viewer);
        }
        callEvent(new PlayerJoinEvent(player));
        // The join message is fixed and ignores any message a handler set on PlayerJoinEvent,
        // unlike Paper, which broadcasts the event's join message.
        broadcastMessage("\u00A7e" + name + " joined the game");
    }

    void chat(String name, String message) {
        StandInPlayer player = player(name);
        scheduler.async(() -> {
            AsyncPlayerChatEvent bukkit = new AsyncPlayerChatEvent(player, message);
            callEvent(bukkit);
            AsyncChatEvent paper = new AsyncChatEvent(player, Component.text(bukkit.getMessage()));
            callEvent(paper);
            if (!bukkit.isCancelled() && !paper.isCancelled()) {
                // Uses a fixed <name> format and sends to every online player, ignoring any format
                // or recipients that handlers set, unlike Paper.
                broadcastMessage("<" + name + "> " + PlainTextComponentSerializer.plainText().serialize(paper.message()));
            }
        });
    }

    void playerCommand(String name, String line) {
        StandInPlayer player = player(name);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line);
        callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    void tabComplete(String name, String buffer) {
        StandInPlayer player = player(name);
        String[] words = (buffer.startsWith("/") ? buffer.substring(1) : buffer).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> completions = new ArrayList<>();
        // Unlike Bukkit, there is no fallback to player names when a completer returns null, an
        // executor that is also a TabCompleter is not asked, and a lone first word gets no
        // command-name completions.
        if (words.length > 1 && command != null && command.getTabCompleter() != null) {
            List<String> own = command.getTabCompleter().onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            if (own != null) {
                completions.addAll(own);
            }
        } else if (words.length > 1) {
            String last = words[words.length - 1].toLowerCase(Locale.ROOT);
            players.stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).forEach(completions::add);
        }
        TabCompleteEvent event = new TabCompleteEvent(player, buffer, completions);
        callEvent(event);
        print("[" + name + " tab] " + (event.isCancelled() ? "" : String.join(", ", event.getCompletions())));
    }

    void click(String name, int slot, String kind) {
        StandInPlayer player = player(name);
        Menu menu = player.openMenu;
        if (menu == null) {
            throw new IllegalArgumentException(name + " has no menu open");
        }
        ItemStack item = slot >= 0 && slot < menu.getSize() ? menu.getItem(slot) : null;
        callEvent(new InventoryClickEvent(menu, player, slot, item, !kind.equals("right"), kind.equals("shift")));
    }

    void ping() {
        ServerListPingEvent event = new ServerListPingEvent(players.size(), getMaxPlayers());
        callEvent(event);
        print("[ping] " + event.getNumPlayers() + "/" + event.getMaxPlayers());
    }

    void tablist(String name) {
        for (String line : player(name).tabLines()) {
            print("[" + name + " tablist] " + line);
        }
    }

    void papi(String text) {
        print("[papi] " + PlaceholderAPI.setPlaceholders(null, text));
    }

    void consoleCommand(String line) {
        dispatchCommand(console, line);
    }

    boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        // Only the lowercase labels from plugin.yml are found: there are no aliases, no permission
        // check and no usage message when the executor returns false, unlike Bukkit's
        // PluginCommand.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable ex) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", ex);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            return true;
        }
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public int broadcastMessage(String message) {
        for (StandInPlayer player : players) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, unlike Paper, which reads the limit from server.properties.
        return 20;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is not stored and the size is not checked, unlike Paper, which requires a
        // multiple of nine from 9 to 54.
        return new Menu(title, size);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // ---- PluginManager ----

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable ex) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
            }
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(registration -> registration.plugin() == plugin);
        outgoingChannels.remove(plugin);
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check here: Paper throws IllegalStateException when a synchronous
        // event is called off the main thread or an asynchronous one on it, while here any event
        // runs on the caller's thread.
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : handlers) {
            if (registration.type().isInstance(event)) {
                matching.add(registration);
            }
        }
        matching.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : matching) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable ex) {
                registration.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + registration.plugin().getName(), ex);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods sees only public methods, so private or protected @EventHandler methods are
        // never registered, unlike Bukkit, which also scans declared methods; handlers with a
        // wrong signature are skipped silently where Bukkit logs them.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            EventExecutor executor = (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            };
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Accepts a disabled plug-in, unlike Bukkit, which throws IllegalPluginAccessException
        // when the plug-in is not enabled.
        handlers.add(new Registration(event, priority, ignoreCancelled, executor, listener, plugin));
    }

    // ---- Messenger ----

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoingChannels.computeIfAbsent(plugin, key -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoingChannels.getOrDefault(plugin, Set.of()).contains(channel);
    }

    private record Registration(Class<? extends Event> type, EventPriority priority, boolean ignoreCancelled,
                                EventExecutor executor, Listener listener, Plugin plugin) {
    }

    /** A chest menu: the inventory and the view its viewer has open. */
    static final class Menu implements Inventory, InventoryView {
        final String title;
        private final ItemStack[] items;

        private Menu(String title, int size) {
            this.title = title;
            this.items = new ItemStack[size];
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public int getSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int index) {
            return items[index];
        }

        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }
    }
}
