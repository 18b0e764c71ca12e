// Stand-in for Paper's org.bukkit.entity.Player: the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    int getPing();

    Scoreboard getScoreboard();

    InventoryView openInventory(Inventory inventory);

    boolean performCommand(String command);

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
