package com.fenvonix.faketabbot.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Makes chat look typed by a person: with the given chance, one letter inside one word is swapped
 * with its neighbour, dropped or doubled.
 */
public final class TypoEngine {

    private TypoEngine() {
    }

    public static String applyTypos(String text, double chance) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // A chance of 0 never makes a typo and 1 always tries one. Null or empty text comes back
        // unchanged.
        if (text == null || text.isEmpty() || random.nextDouble() >= chance) {
            return text;
        }
        // Positions whose letter has a letter on both sides, so the typo stays inside a word.
        List<Integer> inner = new ArrayList<>();
        for (int i = 1; i < text.length() - 1; i++) {
            if (Character.isLetter(text.charAt(i - 1)) && Character.isLetter(text.charAt(i)) && Character.isLetter(text.charAt(i + 1))) {
                inner.add(i);
            }
        }
        if (inner.isEmpty()) {
            return text;
        }
        int i = inner.get(random.nextInt(inner.size()));
        char c = text.charAt(i);
        return switch (random.nextInt(3)) {
            // Swaps with the next letter, so "mine" at i=1 gives "mnie". i+1 exists because i is
            // an inner position.
            case 0 -> text.substring(0, i) + text.charAt(i + 1) + c + text.substring(i + 2);
            // Drops the letter, so "mine" at i=1 gives "mne".
            case 1 -> text.substring(0, i) + text.substring(i + 1);
            // Doubles the letter, so "mine" at i=1 gives "miine".
            default -> text.substring(0, i) + c + text.substring(i);
        };
    }
}
