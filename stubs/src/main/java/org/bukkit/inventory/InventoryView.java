// Stand-in for Paper's org.bukkit.inventory.InventoryView (an interface since 1.21).
package org.bukkit.inventory;

public interface InventoryView {
    String getTitle();
}
