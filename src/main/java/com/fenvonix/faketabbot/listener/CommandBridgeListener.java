/*
 * Makes fake player profiles from the plugin's store act like online players in chat commands. Tab
 * completion appends matching fake names for commands whose only argument is a player. Command
 * preprocessing first replaces list and leaderboard commands with combined real-plus-fake output.
 * It then cancels message, teleport-request, trade and other player-argument commands aimed at a
 * fake name and answers them itself. Both paths use parseCommand, and each behaviour is switched
 * by a command-bridge config boolean that defaults to true. Message and teleport replies arrive
 * through a callback from the fake chat service and are scheduled to the player after a configured
 * delay.
 */
package com.fenvonix.faketabbot.listener;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;
import com.fenvonix.faketabbot.util.TextColorUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.TabCompleteEvent;

public class CommandBridgeListener implements Listener {
    private final FakeTabAiPlugin plugin;

    public CommandBridgeListener(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Names are offered only to player senders, and only while the first argument is being typed.
     * For example, "/msg al" parses to command "msg" with args ["al"], and fakes whose lowercase
     * name starts with "al" are added. "/msg " with a trailing space gives args [""], so the empty
     * token matches every fake. "/msg bob hi" has two args and gets nothing.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        if (!plugin.getConfig().getBoolean("command-bridge.enabled", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("command-bridge.show-fake-in-tab", true)) {
            return;
        }
        if (!(event.getSender() instanceof Player)) {
            return;
        }

        ParsedCommand parsed = parseCommand(event.getBuffer());
        if (parsed == null || parsed.args().size() != 1) {
            return;
        }

        if (!isPlayerArgCommand(parsed.command())) {
            return;
        }

        String token = parsed.args().get(0).toLowerCase(Locale.ROOT);
        // Fakes are appended to the event's own completion list, after whatever suggestions it
        // already holds.
        List<String> completions = event.getCompletions();
        // Lowercased so a fake whose name differs from an existing suggestion only by case is
        // skipped; add() returning false also drops a second fake with the same name.
        Set<String> existing = new HashSet<>();
        for (String completion : completions) {
            existing.add(completion.toLowerCase(Locale.ROOT));
        }
        // Uses getAll rather than getOnline, so stored fakes are suggested whatever their online
        // state.
        for (FakePlayerProfile fake : plugin.getStore().getAll()) {
            String name = fake.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith(token) && existing.add(lower)) {
                completions.add(name);
            }
        }
    }

    /**
     * List and leaderboard are checked before the interception flag and the argument check, so
     * they are replaced even with no arguments and with fake-target interception turned off.
     * Commands already cancelled by another handler are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("command-bridge.enabled", true)) {
            return;
        }

        ParsedCommand parsed = parseCommand(event.getMessage());
        if (parsed == null) {
            return;
        }

        if (isListCommand(parsed.command()) && plugin.getConfig().getBoolean("command-bridge.override-list-with-fakes", true)) {
            event.setCancelled(true);
            handleListCommand(event.getPlayer());
            return;
        }

        if (isLeaderboardCommand(parsed.command()) && plugin.getConfig().getBoolean("command-bridge.override-leaderboard-with-fakes", true)) {
            event.setCancelled(true);
            handleLeaderboardCommand(event.getPlayer());
            return;
        }

        if (!plugin.getConfig().getBoolean("command-bridge.intercept-fake-target-commands", true)) {
            return;
        }

        if (parsed.args().isEmpty()) {
            return;
        }

        String command = parsed.command();
        String targetName = parsed.args().get(0);
        // Only a name the store knows as a fake is handled; commands naming real players fall
        // through untouched.
        Optional<FakePlayerProfile> targetOpt = plugin.getStore().getByName(targetName);
        if (targetOpt.isEmpty()) {
            return;
        }

        FakePlayerProfile target = targetOpt.get();
        Player sender = event.getPlayer();

        if (isMsgCommand(command)) {
            // The split in parseCommand collapses whitespace runs, so "/msg bob hi   there"
            // becomes "hi there"; a trailing space leaves an empty last arg that is trimmed off
            // later.
            String message = parsed.args().size() >= 2
                    ? String.join(" ", parsed.args().subList(1, parsed.args().size()))
                    : "";
            event.setCancelled(true);
            handleFakeMessageCommand(sender, target, message);
            return;
        }

        if (isTpaCommand(command)) {
            event.setCancelled(true);
            handleFakeTpaCommand(sender, target, command);
            return;
        }

        if (isTradeCommand(command)) {
            event.setCancelled(true);
            sendFeedback(sender, target.getName(), "command-bridge.messages.trade-sent");
            return;
        }

        // Catch-all for configured player-argument commands, reached only after the msg, tpa and
        // trade checks fail.
        if (isPlayerArgCommand(command)) {
            // Block other commands that require a real online player argument.
            event.setCancelled(true);
            sendFeedback(sender, target.getName(), "command-bridge.messages.generic-sent");
        }
    }

    /**
     * Adds online fakes to the real count. For example, 3 real and 5 online fakes with a max of 20
     * prints "There are 8 of a max of 20". Names list real players first, then fakes.
     */
    private void handleListCommand(Player sender) {
        int real = Bukkit.getOnlinePlayers().size();
        int fake = plugin.getStore().getOnline().size();
        int total = real + fake;
        int max = Bukkit.getMaxPlayers();
        sender.sendMessage(color("&7There are &f" + total + "&7 of a max of &f" + max + "&7 players online."));

        if (!plugin.getConfig().getBoolean("command-bridge.list-show-names", true)) {
            return;
        }

        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        for (FakePlayerProfile fakePlayer : plugin.getStore().getOnline()) {
            names.add(fakePlayer.getName());
        }
        sender.sendMessage(color("&7Online: &f" + String.join("&7, &f", names)));
    }

    /**
     * Real players are weighed with the configured default fake group as their fallback, and fakes
     * are weighed with their own group.
     */
    private void handleLeaderboardCommand(Player sender) {
        List<LeaderboardEntry> entries = new ArrayList<>();
        String fallbackGroup = plugin.getConfig().getString("fake-players.default-group", "default");
        for (Player player : Bukkit.getOnlinePlayers()) {
            int weight = plugin.getLuckPermsService().getLoadedWeight(player.getUniqueId(), fallbackGroup);
            entries.add(new LeaderboardEntry(player.getName(), false, weight));
        }
        for (FakePlayerProfile fake : plugin.getStore().getOnline()) {
            int weight = plugin.getLuckPermsService().getLoadedWeight(fake.getUuid(), fake.getGroup());
            entries.add(new LeaderboardEntry(fake.getName(), true, weight));
        }

        if (entries.isEmpty()) {
            sender.sendMessage(color("&7No players online."));
            return;
        }

        // Boolean ordering puts false first, so every real player ranks above every fake. Within
        // each half, higher weight comes first, then the case-insensitive name. For example, a
        // real player with weight 10 still precedes a fake with weight 50.
        entries.sort(
                Comparator.comparing(LeaderboardEntry::fake)
                        .thenComparing(Comparator.comparingInt(LeaderboardEntry::weight).reversed())
                        .thenComparing(e -> e.name().toLowerCase(Locale.ROOT))
        );

        // Floored at 1, so a zero or negative setting still shows one row. The header counts all
        // entries even when the rows are cut off.
        int maxEntries = Math.max(1, plugin.getConfig().getInt("command-bridge.leaderboard-max-entries", 80));
        sender.sendMessage(color("&6Leaderboard &7(online: " + entries.size() + ")"));
        for (int i = 0; i < Math.min(entries.size(), maxEntries); i++) {
            LeaderboardEntry entry = entries.get(i);
            sender.sendMessage(color("&e#" + (i + 1) + " &f" + entry.name() + " &8| &7rank-score: &f" + entry.weight()));
        }
    }

    /**
     * A null or blank message is echoed and sent to the service as "...". The delay is floored at
     * one second and converted to ticks at 20 per second, so the default of 2 gives 40 ticks.
     */
    private void handleFakeMessageCommand(Player sender, FakePlayerProfile target, String message) {
        String body = message == null || message.isBlank() ? "..." : message.trim();
        sender.sendMessage(color("&7[To " + target.getName() + "] &f" + body));

        long delaySeconds = Math.max(1, plugin.getConfig().getLong("command-bridge.dm-reply-delay-seconds", 2));
        plugin.getFakeChatService().triggerDirectMessageReply(target.getName(), sender.getName(), body, reply ->
                Bukkit.getScheduler().runTaskLater(
                        plugin,
                        () -> sender.sendMessage(color("&7[From " + target.getName() + "] &f" + reply)),
                        delaySeconds * 20L
                )
        );
    }

    /**
     * Only the exact name "tpahere", ignoring case, picks the tpahere keys; every other tpa
     * command, including configured ones, uses the tpa keys. Feedback is sent even when the
     * auto-reply is off. The context sentence stands in as the message body, and the default 3
     * seconds becomes 60 ticks.
     */
    private void handleFakeTpaCommand(Player sender, FakePlayerProfile target, String cmdUsed) {
        String key = cmdUsed.equalsIgnoreCase("tpahere")
                ? "command-bridge.messages.tpahere-sent"
                : "command-bridge.messages.tpa-sent";
        sendFeedback(sender, target.getName(), key);

        if (!plugin.getConfig().getBoolean("command-bridge.fake-tpa-auto-reply", true)) {
            return;
        }

        String tpaContext = cmdUsed.equalsIgnoreCase("tpahere")
                ? "Player " + sender.getName() + " sent you a /tpahere request."
                : "Player " + sender.getName() + " sent you a /tpa request.";
        long delaySeconds = Math.max(1, plugin.getConfig().getLong("command-bridge.tpa-reply-delay-seconds", 3));

        // Reuse the fake DM reply service to answer the request.
        plugin.getFakeChatService().triggerDirectMessageReply(target.getName(), sender.getName(), tpaContext, reply ->
                Bukkit.getScheduler().runTaskLater(
                        plugin,
                        () -> sender.sendMessage(color("&7[From " + target.getName() + "] &f" + reply)),
                        delaySeconds * 20L
                )
        );
    }

    /**
     * A missing or blank config value sends nothing, which is how a single feedback message is
     * switched off. Both placeholders receive the target's name.
     */
    private void sendFeedback(Player sender, String targetName, String configKey) {
        String msg = plugin.getConfig().getString(configKey, "");
        if (msg == null || msg.isBlank()) {
            return;
        }
        msg = msg.replace("%target%", targetName).replace("%player%", targetName);
        sender.sendMessage(color(msg));
    }

    /**
     * The configured list adds to the built-ins rather than replacing them: msg and tpa commands
     * always count. Trade commands are not included, so they get no tab completion unless listed
     * here.
     */
    private boolean isPlayerArgCommand(String command) {
        List<String> configured = plugin.getConfig().getStringList("command-bridge.player-arg-commands");
        if (!configured.isEmpty()) {
            for (String name : configured) {
                if (command.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return isMsgCommand(command) || isTpaCommand(command);
    }

    private boolean isMsgCommand(String command) {
        List<String> configured = plugin.getConfig().getStringList("command-bridge.msg-commands");
        if (!configured.isEmpty()) {
            for (String name : configured) {
                if (command.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        // Plain equals is enough because parseCommand has already lowercased the command.
        return command.equals("msg") || command.equals("m") || command.equals("tell") || command.equals("w") || command.equals("whisper");
    }

    private boolean isTpaCommand(String command) {
        List<String> configured = plugin.getConfig().getStringList("command-bridge.tpa-commands");
        if (!configured.isEmpty()) {
            for (String name : configured) {
                if (command.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return command.equals("tpa") || command.equals("tpahere");
    }

    private boolean isTradeCommand(String command) {
        List<String> configured = plugin.getConfig().getStringList("command-bridge.trade-commands");
        if (!configured.isEmpty()) {
            for (String name : configured) {
                if (command.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return command.equals("trade");
    }

    /**
     * Fixed names with no config list.
     */
    private boolean isListCommand(String command) {
        return command.equals("list") || command.equals("online") || command.equals("who");
    }

    /**
     * Unlike the other checks, a non-empty configured list replaces the built-in names entirely.
     */
    private boolean isLeaderboardCommand(String command) {
        List<String> configured = plugin.getConfig().getStringList("command-bridge.leaderboard-commands");
        if (!configured.isEmpty()) {
            for (String name : configured) {
                if (command.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
        return command.equals("leaderboard") || command.equals("lb");
    }

    /**
     * Returns null for null, blank or "/"-only input. For example, "/essentials:msg Bob hi" gives
     * command "msg" and args ["Bob", "hi"]. A trailing colon such as "foo:" is kept whole. Leading
     * whitespace after the slash yields an empty command that matches nothing. The -1 split limit
     * keeps a trailing empty argument, which tab completion relies on.
     */
    private ParsedCommand parseCommand(String rawBuffer) {
        if (rawBuffer == null || rawBuffer.isBlank()) {
            return null;
        }
        String raw = rawBuffer.startsWith("/") ? rawBuffer.substring(1) : rawBuffer;
        if (raw.isBlank()) {
            return null;
        }
        String[] split = raw.split("\\s+", -1);
        if (split.length == 0) {
            return null;
        }
        String command = split[0].toLowerCase(Locale.ROOT);
        int colon = command.indexOf(':');
        if (colon >= 0 && colon + 1 < command.length()) {
            command = command.substring(colon + 1);
        }
        List<String> args = new ArrayList<>();
        for (int i = 1; i < split.length; i++) {
            if (split[i] != null) {
                args.add(split[i]);
            }
        }
        return new ParsedCommand(command, args);
    }

    private String color(String text) {
        return TextColorUtil.colorize(text);
    }

    /**
     * The command is lowercased and stripped of its namespace, while the arguments keep their
     * original case.
     */
    private record ParsedCommand(String command, List<String> args) {
    }

    private record LeaderboardEntry(String name, boolean fake, int weight) {
    }
}
