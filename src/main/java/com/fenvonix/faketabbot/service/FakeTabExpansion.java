/*
 * Serves PlaceholderAPI requests for the "faketab" identifier. It reads the plugin's fake-player
 * store on every request, so the counts follow toggles and removals without any caching here.
 */
package com.fenvonix.faketabbot.service;

import com.fenvonix.faketabbot.FakeTabAiPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI placeholders: %faketab_online% counts real players and online fakes, as /list
 * does; %faketab_fake_online% counts the online fakes.
 */
public class FakeTabExpansion extends PlaceholderExpansion {
    private final FakeTabAiPlugin plugin;

    public FakeTabExpansion(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "faketab";
    }

    @Override
    public String getAuthor() {
        return "FakeTabAi";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Worked example: Steve online, Bob online and Amy toggled off gives fakes = 1, so
        // "online" returns "2". Any other params returns null, which leaves the placeholder text
        // as typed, as the listener test expects for %faketab_other%.
        int fakes = plugin.getFakePlayerStore().getOnline().size();
        return switch (params) {
            case "online" -> String.valueOf(Bukkit.getOnlinePlayers().size() + fakes);
            case "fake_online" -> String.valueOf(fakes);
            default -> null;
        };
    }
}
