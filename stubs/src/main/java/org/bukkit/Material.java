// Stand-in for Paper's org.bukkit.Material: the item types of the plug-in's menu.
package org.bukkit;

public enum Material {
    AIR, ARROW, COMPASS, EMERALD, GRAY_DYE, LIME_DYE, NETHER_STAR, PLAYER_HEAD
}
