/*
 * Announces fake-player roster changes to a proxy as UTF-8 JSON on the faketab:sync plugin
 * channel, with an action field of sync_all, add or remove. Bukkit plugin messages travel over a
 * player's connection, so each send borrows the first online player. A send is dropped without
 * notice when nobody is online.
 */
package com.fenvonix.faketabbot.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;

import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ProxyMessenger {
    private final FakeTabAiPlugin plugin;
    private static final String CHANNEL = "faketab:sync";

    public ProxyMessenger(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
        // The outgoing channel must be registered here before any sendPluginMessage call on it.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
    }

    public void syncAll() {
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        Player messenger = Bukkit.getOnlinePlayers().iterator().next();
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "sync_all");
        JsonArray players = new JsonArray();
        // Only profiles marked online go into the full roster; offline ones are left out rather
        // than sent as removals.
        for (FakePlayerProfile fake : plugin.getFakePlayerStore().getAll()) {
            if (fake.isOnline()) {
                JsonObject p = new JsonObject();
                p.addProperty("uuid", fake.getUuid().toString());
                p.addProperty("name", fake.getName());
                p.addProperty("ping", fake.getPing());
                players.add(p);
            }
        }
        payload.add("players", players);
        messenger.sendPluginMessage(plugin, CHANNEL, payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void broadcastAdd(FakePlayerProfile fake) {
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        Player messenger = Bukkit.getOnlinePlayers().iterator().next();
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "add");
        payload.addProperty("uuid", fake.getUuid().toString());
        payload.addProperty("name", fake.getName());
        payload.addProperty("ping", fake.getPing());
        messenger.sendPluginMessage(plugin, CHANNEL, payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Remove payloads carry uuid and name but no ping.
     */
    public void broadcastRemove(FakePlayerProfile fake) {
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        Player messenger = Bukkit.getOnlinePlayers().iterator().next();
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "remove");
        payload.addProperty("uuid", fake.getUuid().toString());
        payload.addProperty("name", fake.getName());
        messenger.sendPluginMessage(plugin, CHANNEL, payload.toString().getBytes(StandardCharsets.UTF_8));
    }
}
