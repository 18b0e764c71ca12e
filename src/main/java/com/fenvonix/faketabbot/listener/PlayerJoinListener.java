package com.fenvonix.faketabbot.listener;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final FakeTabAiPlugin plugin;

    public PlayerJoinListener(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player viewer = event.getPlayer();
        plugin.getFakeChatService().onRealPlayerJoin(viewer.getName());
        // Runs 20 ticks (one second) after the join, not during the event. Each online fake is
        // refreshed for the new viewer, then tab order is synced once.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (FakePlayerProfile fake : plugin.getStore().getOnline()) {
                plugin.refreshFakePlayerForViewer(fake, viewer);
            }
            plugin.syncTabOrderNow();
        }, 20L);
    }
}
