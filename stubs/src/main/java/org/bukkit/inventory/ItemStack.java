// Stand-in for Paper's org.bukkit.inventory.ItemStack: a type and its display meta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        Meta copy = new Meta();
        if (meta != null) {
            copy.setDisplayName(meta.hasDisplayName() ? meta.getDisplayName() : null);
            copy.setLore(meta.getLore());
        }
        return copy;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Keeps the given meta uncopied, so later edits to it show here, and always returns true;
        // Bukkit copies it and can return false.
        this.meta = itemMeta;
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String displayName;
        private List<String> lore;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            this.displayName = name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }
    }
}
