/*
 * Adds the number of online fake players to the player count reported in server list pings. The
 * setNumPlayers method is looked up by reflection on the event's runtime class at the first ping
 * that has fakes. The result is cached, so the lookup happens once, and the count is left alone
 * when no setter exists.
 */
package com.fenvonix.faketabbot.listener;

import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;

import java.lang.reflect.Method;
import java.util.Collection;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public class ServerPingListener implements Listener {
    private final FakeTabAiPlugin plugin;
    private Method setNumPlayersMethod;
    /**
     * Set even when the lookup fails, so a missing method is not searched for again.
     */
    private boolean methodChecked = false;

    public ServerPingListener(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(ServerListPingEvent event) {
        if (!plugin.getConfig().getBoolean("command-bridge.count-fake-in-server-list", true)) {
            return;
        }

        Collection<FakePlayerProfile> onlineFakes = plugin.getStore().getOnline();
        int fakeCount = onlineFakes.size();
        // With no online fakes the count is left as is and the method lookup is deferred.
        if (fakeCount <= 0) {
            return;
        }

        if (!methodChecked) {
            try {
                setNumPlayersMethod = event.getClass().getMethod("setNumPlayers", int.class);
            } catch (NoSuchMethodException ignored) {
                // Ignore if not supported by current server implementation.
            }
            methodChecked = true;
        }

        if (setNumPlayersMethod != null) {
            try {
                // For example, 4 real players and 6 online fakes report 10; a failed invocation
                // leaves the real count.
                setNumPlayersMethod.invoke(event, event.getNumPlayers() + fakeCount);
            } catch (Exception ignored) {
            }
        }
    }
}
