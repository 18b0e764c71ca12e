/*
 * Handles the /faketab admin command and its tab completion for fake tab-list players. onCommand
 * lowercases the first argument and sends it to one handler per subcommand, several with aliases.
 * Each handler checks its arguments, reads or changes FakePlayerProfile entries in the plugin's
 * fake player store, persists them with save(), and then pushes the change to clients through
 * refreshFakePlayer, the tab list service and syncTabOrderNow. Group changes go through the
 * permission service asynchronously; for add and setgroup, the tab refresh waits for that future.
 * Every path replies to the sender with color-coded text and returns true.
 */
package com.fenvonix.faketabbot.command;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;
import com.fenvonix.faketabbot.util.TextColorUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and tab completer, so both share the plugin reference and
 * the random source below.
 */
public class FakeTabCommand implements CommandExecutor, TabCompleter {
    private final FakeTabAiPlugin plugin;
    /**
     * Shared across all autogen calls; it picks names, number suffixes, pings and skins.
     */
    private final Random random = new Random();

    // Realistically-themed names pools for Indian (default), Global, and PvP styles
    private static final String[] INDIAN_NAMES = {
        "Aarav_PvP", "Rohan_OP", "Devansh21", "Aryan_Gamer", "Kabir_Plays", 
        "Aditya_Craft", "Vihaan_Mine", "Ishaan_99", "Reyansh_OP", "Dhruv_Gamer",
        "Ananya_Craft", "Diya_Gamer", "Pari_PvP", "Tanvi_Plays", "Sneha_Craft",
        "Dark_Warrior_IN", "Indian_Gamer_7", "Desi_Miner", "Pro_Player_Hindi", "Shadow_Rider_07"
    };

    /**
     * The global and PvP pools are smaller than the default pool. A large autogen count therefore
     * hits existing names quickly, and many iterations end up skipped.
     */
    private static final String[] GLOBAL_NAMES = {
        "ShadowNinja", "FrostBite_99", "Vortex_PvP", "BlazeGamer", "LunarCrafter",
        "EnderKing", "SolarKnight", "CyberWolf", "Nova_Plays", "Phantom_G",
        "MysticFox", "ThunderStorm", "PixelGamer", "Zenith_SMP", "IronClad"
    };

    private static final String[] PVP_NAMES = {
        "TapL_Fan", "Sweaty_PvPer", "Combo_God", "W_Tap_Legend", "Crit_Spammer",
        "Totem_Popper", "ShieldBreaker", "SpeedBridge_Pro", "Anchor_God", "Bed_Breaker_9"
    };

    public FakeTabCommand(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Because every handler returns true, Bukkit never prints the usage text from the command's
     * registration. Unknown subcommands show the custom help instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps the switch matching the same way under any server locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "gui", "menu" -> handleGui(sender);
            case "add" -> handleAdd(sender, args);
            case "remove", "delete" -> handleRemove(sender, args);
            case "toggle" -> handleToggle(sender, args);
            case "autogen", "generate" -> handleAutogen(sender, args);
            case "say", "talk" -> handleSay(sender, args);
            case "dm", "whisper", "msg" -> handleDm(sender, args);
            case "setskin", "skin" -> handleSetSkin(sender, args);
            case "setmood", "mood" -> handleSetMood(sender, args);
            case "setgroup", "group" -> handleSetGroup(sender, args);
            case "setping", "ping" -> handleSetPing(sender, args);
            case "chatnow", "speak" -> handleChatNow(sender, args);
            case "clear", "clearall" -> handleClear(sender, args);
            case "list" -> handleList(sender);
            case "online", "count" -> handleOnline(sender);
            case "stats", "status" -> handleStats(sender);
            case "reload" -> handleReload(sender);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Only a Player can own an inventory GUI, so console and command blocks get an error message.
     */
    private boolean handleGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.getGuiManager().openGui(player);
        } else {
            sender.sendMessage(color("&cOnly players can open the GUI."));
        }
        return true;
    }

    /**
     * Requires a name. Group and ping are optional positional arguments, and config defaults fill
     * them in when omitted.
     */
    private boolean handleAdd(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color("&cUse: /faketab add <name> [group] [ping]"));
            return true;
        }

        String name = args[1];
        // The 3–16 character letters/digits/underscore rule matches the name shape the tab list
        // can show. Anything else is rejected before the store is touched.
        if (!isValidName(name)) {
            sender.sendMessage(color("&cInvalid name. Use 3-16 chars: letters, numbers, underscore."));
            return true;
        }
        if (plugin.getFakePlayerStore().getByName(name).isPresent()) {
            sender.sendMessage(color("&cFake player &f" + name + " &calready exists."));
            return true;
        }

        // The group is not checked here. Any text is accepted and handed on to the permission
        // service.
        String group = args.length >= 3 ? args[2] : plugin.getConfig().getString("fake-players.default-group", "member");
        // A given ping goes through parsePing; the config default is floored at 1, so a configured
        // 0 or negative value becomes 1.
        int ping = args.length >= 4 ? parsePing(args[3]) : Math.max(1, plugin.getConfig().getInt("fake-players.default-ping", 42));

        // Name-based UUID built from "faketab:" plus the lowercased name. The same name, in any
        // case, always maps to the same UUID across restarts, and it is derived the same way in
        // autogen.
        UUID uuid = UUID.nameUUIDFromBytes(("faketab:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        FakePlayerProfile fake = new FakePlayerProfile(uuid, name, group, ping);
        // The profile is stored and saved at once. The tab refresh waits until the permission
        // group is applied, so the entry appears with the correct group and prefix.
        plugin.getFakePlayerStore().add(fake);
        plugin.getFakePlayerStore().save();

        plugin.getLuckPermsService().setGroup(uuid, name, group).thenRun(() -> {
            plugin.refreshFakePlayer(fake);
            plugin.syncTabOrderNow();
        });
        // Sent right away, before the asynchronous group assignment has finished.
        sender.sendMessage(color("&aAdded fake player &f" + name + " &a[Group: &f" + group + "&a, Ping: &f" + ping + "ms&a]."));
        return true;
    }

    /**
     * Flips the online state. Going offline stamps a disconnect time and removes the entry from
     * every viewer; going online stamps a join time, resets the disconnect time to 0 and re-sends
     * the entry.
     */
    private boolean handleToggle(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color("&cUse: /faketab toggle <name>"));
            return true;
        }
        String name = args[1];
        Optional<FakePlayerProfile> opt = plugin.getFakePlayerStore().getByName(name);
        if (opt.isEmpty()) {
            sender.sendMessage(color("&cFake player &f" + name + " &cnot found."));
            return true;
        }
        FakePlayerProfile fake = opt.get();
        // The current state comes from the profile itself, so the branch chosen depends on its
        // join and disconnect timestamps.
        if (fake.isOnline()) {
            fake.setLastDisconnectedAt(System.currentTimeMillis());
            plugin.getTabListService().removeForAll(fake.getUuid());
            sender.sendMessage(color("&eSet fake player &f" + fake.getName() + " &eto &cOFFLINE&e."));
        } else {
            fake.setLastJoinedAt(System.currentTimeMillis());
            fake.setLastDisconnectedAt(0);
            plugin.refreshFakePlayer(fake);
            sender.sendMessage(color("&eSet fake player &f" + fake.getName() + " &eto &aONLINE&e."));
        }
        // Both branches persist and then re-sort the tab so the order reflects the new online set.
        plugin.getFakePlayerStore().save();
        plugin.syncTabOrderNow();
        return true;
    }

    private boolean handleAutogen(CommandSender sender, String[] args) {
        // Defaults to 10. A given count is clamped to 1–100, so "500" becomes 100 and "0" or "-3"
        // becomes 1. Non-numeric input aborts with an error.
        int count = 10;
        if (args.length >= 2) {
            try {
                count = Math.min(100, Math.max(1, Integer.parseInt(args[1])));
            } catch (NumberFormatException e) {
                sender.sendMessage(color("&cInvalid count. Please specify a number between 1 and 100."));
                return true;
            }
        }

        // Unknown themes fall back to the default pool, but the final message still echoes the
        // theme as typed.
        String theme = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "indian";
        String[] pool = switch (theme) {
            case "global", "english" -> GLOBAL_NAMES;
            case "pvp", "tryhard" -> PVP_NAMES;
            default -> INDIAN_NAMES;
        };

        String defaultGroup = plugin.getConfig().getString("fake-players.default-group", "member");
        int addedCount = 0;

        for (int i = 0; i < count; i++) {
            String baseName = pool[random.nextInt(pool.length)];
            String finalName = baseName;

            // If name is already present, add a number suffix
            if (plugin.getFakePlayerStore().getByName(finalName).isPresent()) {
                // One retry with a two-digit suffix from 10 to 99, for example "Combo_God" becomes
                // "Combo_God_57". There is no second retry.
                finalName = baseName + "_" + (random.nextInt(90) + 10);
            }

            // Ensure name length is at most 16 chars
            if (finalName.length() > 16) {
                // Truncation can undo the suffix. "Pro_Player_Hindi" is already 16 chars, so
                // "Pro_Player_Hindi_42" is cut back to the taken name and is skipped by the next
                // check.
                finalName = finalName.substring(0, 16);
            }

            // Collisions are skipped rather than retried, so addedCount can be lower than the
            // requested count.
            if (plugin.getFakePlayerStore().getByName(finalName).isPresent()) {
                continue; // skip collision
            }

            // Random ping in the range 20 to 79 ms.
            int ping = 20 + random.nextInt(60);
            UUID uuid = UUID.nameUUIDFromBytes(("faketab:" + finalName.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            // POPULAR_SKINS is a static field declared at the end of the class; it is fully
            // initialised before any instance method runs.
            String skin = POPULAR_SKINS[random.nextInt(POPULAR_SKINS.length)];

            // Join time is now and disconnect time is 0, which is the same state handleToggle sets
            // when it brings a player online.
            FakePlayerProfile fake = new FakePlayerProfile(uuid, finalName, defaultGroup, ping,
                    System.currentTimeMillis(), 0L, skin, null);
            plugin.getFakePlayerStore().add(fake);
            // Unlike handleAdd, the group future is not awaited, so the entry is refreshed right
            // away and may not show the group prefix until a later refresh.
            plugin.getLuckPermsService().setGroup(uuid, finalName, defaultGroup);
            plugin.refreshFakePlayer(fake);
            addedCount++;
        }

        // Saves and re-sorts once after the whole batch instead of once per player.
        plugin.getFakePlayerStore().save();
        plugin.syncTabOrderNow();
        sender.sendMessage(color("&aSuccessfully auto-generated &f" + addedCount + " &arealistic fake players (Theme: &f" + theme + "&a)!"));
        return true;
    }

    /**
     * Needs at least a name and one word; all words from the third argument onward are joined with
     * single spaces into the message.
     */
    private boolean handleSay(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(color("&cUse: /faketab say <name> <message>"));
            return true;
        }
        String name = args[1];
        Optional<FakePlayerProfile> opt = plugin.getFakePlayerStore().getByName(name);
        if (opt.isEmpty()) {
            sender.sendMessage(color("&cFake player &f" + name + " &cnot found."));
            return true;
        }
        FakePlayerProfile fake = opt.get();
        String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // The prefix lookup is asynchronous. runTask moves the broadcast and the confirmation back
        // onto the main server thread, so both arrive after this method has already returned true.
        plugin.getLuckPermsService().getPrefix(fake.getUuid(), fake.getName()).thenAccept(prefix -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                String line = plugin.formatChatLine(prefix, fake.getName(), message);
                Bukkit.broadcastMessage(line);
                sender.sendMessage(color("&aBroadcasted message as &f" + fake.getName() + "&a."));
            });
        });
        return true;
    }

    /**
     * The fake name is not looked up in the store, so any name can appear as the sender. Only the
     * recipient must be an online player with that exact name.
     */
    private boolean handleDm(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(color("&cUse: /faketab dm <fake_name> <player> <message>"));
            return true;
        }
        String fakeName = args[1];
        String targetPlayerName = args[2];
        
        Player targetPlayer = Bukkit.getPlayerExact(targetPlayerName);
        if (targetPlayer == null) {
            sender.sendMessage(color("&cPlayer &f" + targetPlayerName + " &cis not online."));
            return true;
        }

        // Words from the fourth argument onward make up the whisper text.
        String message = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        
        // Send a simulated direct message/whisper
        targetPlayer.sendMessage(color("&7[From " + fakeName + "] &f" + message));
        sender.sendMessage(color("&aSent whisper from &f" + fakeName + " &ato &f" + targetPlayer.getName() + "&a: &f" + message));
        return true;
    }

    /**
     * Only looks up the profile and hands the skin name to the skin service; the confirmation says
     * downloading is still in progress.
     */
    private boolean handleSetSkin(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(color("&cUse: /faketab setskin <fake_name> <mojang_username>"));
            return true;
        }
        String name = args[1];
        String skinName = args[2];
        Optional<FakePlayerProfile> opt = plugin.getFakePlayerStore().getByName(name);
        if (opt.isEmpty()) {
            sender.sendMessage(color("&cFake player &f" + name + " &cnot found."));
            return true;
        }
        FakePlayerProfile fake = opt.get();
        plugin.getSkinService().setCustomSkin(fake, skinName);
        sender.sendMessage(color("&aUpdated skin for &f" + fake.getName() + " &ato &f" + skinName + " &a(Downloading & applying...)"));
        return true;
    }

    /**
     * The mood can be several words. It is only saved, with no tab refresh, because the tab entry
     * does not show it.
     */
    private boolean handleSetMood(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(color("&cUse: /faketab setmood <fake_name> <mood_description>"));
            return true;
        }
        String name = args[1];
        String mood = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        Optional<FakePlayerProfile> opt = plugin.getFakePlayerStore().getByName(name);
        if (opt.isEmpty()) {
            sender.sendMessage(color("&cFake player &f" + name + " &cnot found."));
            return true;
        }
        FakePlayerProfile fake = opt.get();
        fake.setCurrentMood(mood);
        plugin.getFakePlayerStore().save();
        sender.sendMessage(color("&aUpdated mood for &f" + fake.getName() + " &ato: &f\"" + mood + "\""));
        return true;
    }

    /**
     * parsePing runs before the lookup, so a bad value such as "abc" is stored as 42 rather than
     * rejected.
     */
    private boolean handleSetPing(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(color("&cUse: /faketab setping <fake_name> <ping_ms>"));
            return true;
        }
        String name = args[1];
        int ping = parsePing(args[2]);
        Optional<FakePlayerProfile> opt = plugin.getFakePlayerStore().getByName(name);
        if (opt.isEmpty()) {
            sender.sendMessage(color("&cFake player &f" + name + " &cnot found."));
            return true;
        }
        FakePlayerProfile fake = opt.get();
        fake.setPing(ping);
        plugin.getFakePlayerStore().save();
        // Re-sorts the tab after the change; the ordering may depend on ping.
        plugin.syncTabOrderNow();
        sender.sendMessage(color("&aUpdated ping for &f" + fake.getName() + " &ato &f" + ping + "ms&a."));
        return true;
    }

    /**
     * The store's remove returns the removed profile; its UUID is then needed to take the entry
     * out of every viewer's tab list.
     */
    private boolean handleRemove(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color("&cUse: /faketab remove <name>"));
            return true;
        }
        String name = args[1];
        Optional<FakePlayerProfile> removed = plugin.getFakePlayerStore().remove(name);
        if (removed.isEmpty()) {
            sender.sendMessage(color("&cFake player not found: &f" + name));
            return true;
        }
        FakePlayerProfile fake = removed.get();
        plugin.getFakePlayerStore().save();
        plugin.getTabListService().removeForAll(fake.getUuid());
        plugin.syncTabOrderNow();
        sender.sendMessage(color("&aRemoved fake player &f" + fake.getName()));
        return true;
    }

    /**
     * The count is taken before removal so the final message reports how many existed.
     */
    private boolean handleClear(CommandSender sender, String[] args) {
        int count = plugin.getFakePlayerStore().getAll().size();
        if (count == 0) {
            sender.sendMessage(color("&eNo fake players to clear."));
            return true;
        }
        // Iterates over a copy because each remove changes the store. Looping over the store's own
        // collection while removing could throw ConcurrentModificationException.
        for (FakePlayerProfile fake : new ArrayList<>(plugin.getFakePlayerStore().getAll())) {
            plugin.getTabListService().removeForAll(fake.getUuid());
            plugin.getFakePlayerStore().remove(fake.getName());
        }
        // Saved once after the loop.
        plugin.getFakePlayerStore().save();
        plugin.syncTabOrderNow();
        sender.sendMessage(color("&aCleared all &f" + count + " &afake players."));
        return true;
    }

    /**
     * Copies the collection so the listing works on a fixed snapshot.
     */
    private boolean handleList(CommandSender sender) {
        List<FakePlayerProfile> all = new ArrayList<>(plugin.getFakePlayerStore().getAll());
        if (all.isEmpty()) {
            sender.sendMessage(color("&eNo fake players configured. Use &f/faketab autogen 10 &eto start!"));
            return true;
        }
        sender.sendMessage(color("&6Fake Players (" + all.size() + "):"));
        for (FakePlayerProfile fake : all) {
            // A filled green dot marks online players and a hollow red dot marks offline ones.
            String status = fake.isOnline() ? "&a●" : "&c○";
            sender.sendMessage(color("&7" + status + " &f" + fake.getName() + " &8| &7group: &f" + fake.getGroup() + 
                    " &8| &7ping: &f" + fake.getPing() + "ms &8| &7mood: &d" + fake.getCurrentMood()));
        }
        return true;
    }

    /**
     * Online count out of all stored profiles, for example "7/20".
     */
    private boolean handleOnline(CommandSender sender) {
        int online = plugin.getFakePlayerStore().getOnline().size();
        int total = plugin.getFakePlayerStore().getAll().size();
        sender.sendMessage(color("&aFake Players Online: &f" + online + "&7/&f" + total));
        return true;
    }

    /**
     * The profile's group is set and saved first. The tab entry is refreshed only after the
     * permission service finishes assigning the group.
     */
    private boolean handleSetGroup(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(color("&cUse: /faketab setgroup <name> <group>"));
            return true;
        }
        String name = args[1];
        String group = args[2];
        Optional<FakePlayerProfile> opt = plugin.getFakePlayerStore().getByName(name);
        if (opt.isEmpty()) {
            sender.sendMessage(color("&cFake player not found: &f" + name));
            return true;
        }
        FakePlayerProfile fake = opt.get();
        fake.setGroup(group);
        plugin.getFakePlayerStore().save();
        plugin.getLuckPermsService().setGroup(fake.getUuid(), fake.getName(), group).thenRun(() -> {
            plugin.refreshFakePlayer(fake);
            plugin.syncTabOrderNow();
        });
        sender.sendMessage(color("&aSet group &f" + group + "&a for fake player &f" + fake.getName()));
        return true;
    }

    /**
     * With no name, a null speaker is passed so the chat service picks the speaker itself. A named
     * speaker must exist and be online.
     */
    private boolean handleChatNow(CommandSender sender, String[] args) {
        String specific = args.length >= 2 ? args[1] : null;
        FakePlayerProfile speaker = null;
        if (specific != null) {
            speaker = plugin.getFakePlayerStore().getByName(specific).orElse(null);
            if (speaker == null || !speaker.isOnline()) {
                sender.sendMessage(color("&cFake player &f" + specific + " &cnot found or offline."));
                return true;
            }
        }
        plugin.getFakeChatService().triggerNow(speaker);
        sender.sendMessage(color("&aTriggered AI chat generation" + (speaker == null ? "." : " for &f" + speaker.getName() + "&a.")));
        return true;
    }

    private boolean handleStats(CommandSender sender) {
        int totalFakes = plugin.getFakePlayerStore().getAll().size();
        int onlineFakes = plugin.getFakePlayerStore().getOnline().size();
        // Integer division truncates: 1500 ms shows as 1s, and 900 ms becomes 0, which shows
        // "Ready".
        long cooldown = plugin.getGeminiService().getQuotaCooldownRemainingMillis() / 1000;

        sender.sendMessage(color("&6=== FakeTab AI Status & Statistics ==="));
        sender.sendMessage(color("&7Total Configured Fake Players: &f" + totalFakes));
        sender.sendMessage(color("&7Online In Tab: &a" + onlineFakes));
        sender.sendMessage(color("&7LuckPerms Integration: " + (plugin.getLuckPermsService().isAvailable() ? "&aActive" : "&eFallback Mode")));
        sender.sendMessage(color("&7AI Provider Cooldown: " + (cooldown > 0 ? "&c" + cooldown + "s" : "&aReady")));
        sender.sendMessage(color("&7Smart Fallback Engine: &aActive & Ready"));
        sender.sendMessage(color("&6======================================="));
        return true;
    }

    /**
     * All reload work is done by the plugin; this only confirms.
     */
    private boolean handleReload(CommandSender sender) {
        plugin.reloadPlugin();
        sender.sendMessage(color("&aFakeTabAiPlugin configuration reloaded successfully."));
        return true;
    }

    /**
     * Lists the main name of each subcommand; the aliases accepted in onCommand are not shown.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color("&6=== FakeTab AI Commands ==="));
        sender.sendMessage(color("&e/faketab gui &7- Open interactive control GUI"));
        sender.sendMessage(color("&e/faketab autogen <count> [theme] &7- Instant realistic bulk generator"));
        sender.sendMessage(color("&e/faketab add <name> [group] [ping] &7- Add a single fake player"));
        sender.sendMessage(color("&e/faketab toggle <name> &7- Toggle player online/offline"));
        sender.sendMessage(color("&e/faketab remove <name> &7- Remove a fake player"));
        sender.sendMessage(color("&e/faketab setskin <name> <skin_user> &7- Set player custom skin"));
        sender.sendMessage(color("&e/faketab setmood <name> <mood> &7- Set player personality/mood"));
        sender.sendMessage(color("&e/faketab setgroup <name> <group> &7- Set player rank/group"));
        sender.sendMessage(color("&e/faketab setping <name> <ping> &7- Set player ping"));
        sender.sendMessage(color("&e/faketab say <name> <message> &7- Force fake player to speak"));
        sender.sendMessage(color("&e/faketab dm <name> <player> <msg> &7- Force fake whisper"));
        sender.sendMessage(color("&e/faketab chatnow [name] &7- Trigger instant chat"));
        sender.sendMessage(color("&e/faketab stats &7- View system and AI diagnostics"));
        sender.sendMessage(color("&e/faketab list &7- List all fake players"));
        sender.sendMessage(color("&e/faketab clear &7- Remove all fake players"));
        sender.sendMessage(color("&e/faketab reload &7- Reload config and AI"));
    }

    /**
     * Floors the value at 1 and falls back to 42 on parse failure. "120" gives 120, "-5" gives 1,
     * "abc" gives 42, and "99999999999" overflows int, throws, and gives 42.
     */
    private int parsePing(String raw) {
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException e) {
            return 42;
        }
    }

    /**
     * The anchored pattern allows only ASCII letters, digits and underscore, 3 to 16 chars; null
     * is rejected before matching.
     */
    private boolean isValidName(String name) {
        return name != null && name.matches("^[a-zA-Z0-9_]{3,16}$");
    }

    /**
     * Turns the & color codes used in every message into formatted chat text.
     */
    private String color(String msg) {
        return TextColorUtil.colorize(msg);
    }

    /**
     * Suggests completions by argument position. Each list is filtered by the prefix typed so far,
     * and an empty list means no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only main subcommand names are suggested, not aliases; typed input is lowercased
            // before the prefix check.
            List<String> subs = Arrays.asList("gui", "autogen", "add", "remove", "toggle", "setskin", "setmood", "setgroup", "setping", "say", "dm", "chatnow", "stats", "list", "online", "clear", "reload", "help");
            return subs.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Subcommands whose second argument is a fake player name get a case-insensitive match
            // against stored names, online or not. "add" gets nothing because it needs a new name.
            if (sub.equals("remove") || sub.equals("toggle") || sub.equals("setskin") || sub.equals("setmood") || sub.equals("setgroup") || sub.equals("setping") || sub.equals("say") || sub.equals("dm") || sub.equals("chatnow")) {
                return plugin.getFakePlayerStore().getAll().stream()
                        .map(FakePlayerProfile::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                        .collect(Collectors.toList());
            } else if (sub.equals("autogen")) {
                // Fixed sample counts; plain prefix match since digits have no case.
                return Arrays.asList("5", "10", "20", "50").stream().filter(n -> n.startsWith(args[1])).collect(Collectors.toList());
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("autogen")) {
            // Only three themes are offered, though autogen also accepts the aliases "english" and
            // "tryhard".
            return Arrays.asList("indian", "pvp", "global").stream().filter(t -> t.startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        } else if (args.length == 3 && args[0].equalsIgnoreCase("dm")) {
            // For dm, the third argument is the real recipient, so online player names are
            // suggested.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Skin owner names that autogen assigns at random to each generated player.
     */
    private static final String[] POPULAR_SKINS = {
        "Dream", "Technoblade", "GeorgeNotFound", "Sapnap", "TommyInnit",
        "Tubbo", "WilburSoot", "DanTDM", "CaptainSparklez", "MumboJumbo",
        "Grian", "BdoubleO100", "Etho", "FitMC", "Purpled"
    };
}
