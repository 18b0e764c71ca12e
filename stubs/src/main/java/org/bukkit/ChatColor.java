// Stand-in for Paper's org.bukkit.ChatColor: the colours the plug-in uses, and stripColor.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only nine of Bukkit's colours are here, and its other colours and its formats are absent.
     */
    AQUA('b'), DARK_GRAY('8'), GOLD('6'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), RED('c'), WHITE('f'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[]{COLOR_CHAR, code});
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }
}
