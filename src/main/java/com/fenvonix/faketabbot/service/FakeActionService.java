/*
 * Shows a gray "<name> is typing..." action bar to one online real player for a given time,
 * resending it each second from an async timer. At most one indicator runs per fake name. A new
 * call cancels the previous timer, and stopTyping ends one early.
 */
package com.fenvonix.faketabbot.service;

import com.fenvonix.faketabbot.FakeTabAiPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class FakeActionService {
    private final FakeTabAiPlugin plugin;
    /**
     * Keyed by fake name; it is a concurrent map because async tasks remove entries from it.
     */
    private final Map<String, BukkitTask> typingTasks = new ConcurrentHashMap<>();

    public FakeActionService(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    public void startTyping(String fakeName, String targetRealPlayer, long durationMillis) {
        Player target = Bukkit.getPlayerExact(targetRealPlayer);
        if (target == null || !target.isOnline()) {
            return;
        }

        // A tick is 50 ms, so 3000 ms becomes 60 ticks, and any duration under 50 ms rounds to 0
        // and shows nothing.
        long durationTicks = durationMillis / 50L;
        if (durationTicks <= 0L) {
            return;
        }

        Component msg = Component.text(fakeName + " is typing...", NamedTextColor.GRAY);

        BukkitTask blinkTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (target.isOnline()) {
                target.sendActionBar(msg);
            }
        }, 0L, 20L); // Refresh once a second

        // put returns the timer it replaced, which is how a restart for the same fake stops the
        // older indicator.
        BukkitTask previousTask = typingTasks.put(fakeName, blinkTask);
        if (previousTask != null) {
            previousTask.cancel();
        }

        // Ends only this indicator: a newer one for the same fake keeps its own duration.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            if (typingTasks.remove(fakeName, blinkTask)) {
                blinkTask.cancel();
            }
        }, durationTicks);
    }

    public void stopTyping(String fakeName) {
        BukkitTask task = typingTasks.remove(fakeName);
        if (task != null) {
            task.cancel();
        }
    }
}
