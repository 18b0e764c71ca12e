/*
 * Moves fake players between online and offline on a timer, so the tab list changes on its own.
 * When enabled, a repeating main-thread task walks a snapshot of the store. An online fake is
 * disconnected once its uptime reaches a target within the configured disconnect hours. An offline
 * fake rejoins once its downtime reaches a target within the rejoin hours. Each switch saves the
 * store, updates the tab list and broadcasts a colored join or leave message.
 */
package com.fenvonix.faketabbot.service;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;
import com.fenvonix.faketabbot.util.TextColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AutoConnectService {
    private final FakeTabAiPlugin plugin;
    private final Map<String, Long> cooldownMap = new HashMap<>();
    private final Random random = new Random();
    private int checkTaskId = -1;
    private int cooldownTaskId = -1;

    public AutoConnectService(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * When this flag is false, neither disconnects nor rejoins run, and stop does nothing because
     * checkTaskId stays -1.
     */
    public void start() {
        boolean enabled = plugin.getConfig().getBoolean("tab.auto-disconnect-enabled", true);
        if (!enabled) {
            return;
        }

        long intervalSeconds = plugin.getConfig().getLong("tab.auto-check-seconds", 60);
        // Convert to ticks
        long intervalTicks = intervalSeconds * 20L;

        // At 20 ticks per second, the default 60 seconds becomes 1200 ticks; the first check runs
        // after one full interval, not at once.
        checkTaskId = Bukkit.getScheduler().runTaskTimer(plugin, this::checkAutoConnect, intervalTicks, intervalTicks).getTaskId();
    }

    public void stop() {
        if (checkTaskId != -1) {
            Bukkit.getScheduler().cancelTask(checkTaskId);
            checkTaskId = -1;
        }
    }

    private void checkAutoConnect() {
        // Iterates a copy of the store's profiles, while disconnectFake and reconnectFake change
        // their state inside the loop.
        List<FakePlayerProfile> allFakes = new ArrayList<>(plugin.getStore().getAll());
        if (allFakes.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        boolean debug = plugin.getConfig().getBoolean("tab.debug-auto-connect", false);

        for (FakePlayerProfile fake : allFakes) {
            boolean isOnline = fake.isOnline();

            if (isOnline) {
                // --- AUTO DISCONNECT LOGIC (5-8 Hours) ---
                long minHours = plugin.getConfig().getLong("tab.auto-disconnect-min-hours", 5);
                long maxHours = plugin.getConfig().getLong("tab.auto-disconnect-max-hours", 8);
                // Safe range bounds
                if (maxHours < minHours) maxHours = minHours;

                long uptimeMillis = now - fake.getLastJoinedAt();
                double uptimeHours = uptimeMillis / (1000.0 * 60 * 60);

                // Deterministic target hours based on UUID & JoinedAt
                long seed = fake.getUuid().getMostSignificantBits() ^ (fake.getLastJoinedAt() / 10000L);
                Random stableRandom = new Random(seed);
                // If max is below min, the target collapses to exactly min hours. With min 5, max
                // 8 and a draw of 0.5, the target is 5 + 0.5 * 3 = 6.5 hours.
                double targetUptimeHours = minHours + (stableRandom.nextDouble() * (maxHours - minHours));

                if (debug) {
                    plugin.getLogger().info("[Debug] " + fake.getName() + " online for " + String.format("%.2f", uptimeHours) + "h, target: " + String.format("%.2f", targetUptimeHours) + "h");
                }

                if (uptimeHours >= targetUptimeHours) {
                    plugin.getLogger().info("Auto-disconnecting " + fake.getName() + " after " + String.format("%.2f", uptimeHours) + " hours online.");
                    disconnectFake(fake);
                }
            } else {
                // --- AUTO REJOIN LOGIC (10-15 Hours) ---
                long minHours = plugin.getConfig().getLong("tab.auto-rejoin-min-hours", 10);
                long maxHours = plugin.getConfig().getLong("tab.auto-rejoin-max-hours", 15);
                // Safe range bounds
                if (maxHours < minHours) maxHours = minHours;

                // This case arises when both timestamps are 0, where no elapsed downtime can be
                // measured.
                if (fake.getLastDisconnectedAt() == 0L) {
                    // If disconnect at is 0 but it is offline, reconnect immediately
                    reconnectFake(fake);
                    continue;
                }

                long offlineMillis = now - fake.getLastDisconnectedAt();
                double offlineHours = offlineMillis / (1000.0 * 60 * 60);

                // Deterministic target offline hours based on UUID & LastDisconnectedAt
                long seed = fake.getUuid().getLeastSignificantBits() ^ (fake.getLastDisconnectedAt() / 10000L);
                Random stableRandom = new Random(seed);
                double targetOfflineHours = minHours + (stableRandom.nextDouble() * (maxHours - minHours));

                if (debug) {
                    plugin.getLogger().info("[Debug] " + fake.getName() + " offline for " + String.format("%.2f", offlineHours) + "h, target: " + String.format("%.2f", targetOfflineHours) + "h");
                }

                if (offlineHours >= targetOfflineHours) {
                    plugin.getLogger().info("Auto-rejoining " + fake.getName() + " after " + String.format("%.2f", offlineHours) + " hours offline.");
                    reconnectFake(fake);
                }
            }
        }
    }

    private void disconnectFake(FakePlayerProfile fake) {
        plugin.getStore().setOnline(fake, false);
        plugin.getStore().save();

        String leaveMsg = plugin.getConfig().getString("tab.leave-message", "&7[&c-&7] &f%name%");
        // %name% is the only placeholder filled, and the text goes through TextColorUtil.colorize
        // before the broadcast, as with the join message.
        leaveMsg = leaveMsg.replace("%name%", fake.getName());

        // Removes the fake from each online player's tab list one viewer at a time, then resyncs
        // the order once.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            plugin.getTabListService().removeForViewer(onlinePlayer, fake.getUuid());
        }

        plugin.syncTabOrderNow();
        plugin.getServer().broadcastMessage(TextColorUtil.colorize(leaveMsg));
    }

    private void reconnectFake(FakePlayerProfile fake) {
        // Unlike disconnectFake, this has no per-viewer loop and no syncTabOrderNow call; showing
        // the fake again is left to refreshFakePlayer.
        plugin.getStore().setOnline(fake, true);
        plugin.getStore().save();

        String joinMsg = plugin.getConfig().getString("tab.join-message", "&7[&a+&7] &f%name%");
        joinMsg = joinMsg.replace("%name%", fake.getName());

        // Push update
        plugin.refreshFakePlayer(fake);

        plugin.getServer().broadcastMessage(TextColorUtil.colorize(joinMsg));
    }
}
