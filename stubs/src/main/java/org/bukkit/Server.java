// Stand-in for Paper's org.bukkit.Server: the members the plug-in and Bukkit's static calls use.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Messenger getMessenger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    int broadcastMessage(String message);

    int getMaxPlayers();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    boolean isPrimaryThread();
}
