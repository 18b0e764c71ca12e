package com.fenvonix.faketabbot.util;

import java.util.regex.Pattern;

/**
 * Colour code helpers: '&' codes become the '§' codes the client shows.
 */
public final class TextColorUtil {
    /**
     * 'x' is not in this class, so '&x' sequences are left as typed; ANY_CODE below does strip
     * them.
     */
    private static final Pattern AMPERSAND_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern ANY_CODE = Pattern.compile("[&\u00A7][0-9a-fk-orxA-FK-ORX]");

    private TextColorUtil() {
    }

    public static String colorize(String text) {
        if (text == null) {
            return "";
        }
        return AMPERSAND_CODE.matcher(text).replaceAll("\u00A7$1");
    }

    /**
     * Removes the colour and format codes a player typed, in '&' or '§' form.
     */
    public static String stripPlayerColorCodes(String text) {
        if (text == null) {
            return "";
        }
        return ANY_CODE.matcher(text).replaceAll("");
    }
}
