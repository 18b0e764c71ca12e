/*
 * Resolves player names to signed skin textures without blocking the server thread. getSkin claims
 * a lowercase cache key with an empty entry, then fetches on an async task through two HTTP JSON
 * calls. On success it stores the result and, back on the main thread, refreshes every online fake
 * whose effective skin matches the name. Until that refresh, callers get an empty SkinData, so an
 * invalid SkinData must be read as "no skin yet".
 */
package com.fenvonix.faketabbot.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvonix.faketabbot.FakeTabAiPlugin;
import com.fenvonix.faketabbot.model.FakePlayerProfile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Signed skin textures by player name. Lookups answer at once from the cache; a name not cached yet
 * is fetched once in the background, and the online fakes wearing it are refreshed when it arrives.
 */
public class SkinService {
    /**
     * Shared empty result whose isValid() is false. It also serves as the cache marker for a name
     * that is being fetched or has failed.
     */
    private static final SkinData NONE = new SkinData(null, null);

    private final FakeTabAiPlugin plugin;
    /**
     * Keyed by lowercased name, so "Bob" and "BOB" share one entry and one fetch. It is concurrent
     * because the async task writes to it.
     */
    private final Map<String, SkinData> cache = new ConcurrentHashMap<>();

    public SkinService(FakeTabAiPlugin plugin) {
        this.plugin = plugin;
    }

    public SkinData getSkin(String name) {
        if (name == null || name.isBlank()) {
            return NONE;
        }
        String key = name.toLowerCase(Locale.ROOT);
        // putIfAbsent makes the claim atomic. Of two calls for the same new name, only the one
        // that gets null back schedules a fetch; the other returns the cached NONE.
        SkinData cached = cache.putIfAbsent(key, NONE);
        if (cached != null) {
            return cached;
        }
        // A failed fetch leaves NONE in the cache, so the name is not asked for again.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            SkinData skin = fetch(name);
            if (!skin.isValid()) {
                return;
            }
            cache.put(key, skin);
            // Refreshing fakes touches server state, so that work is handed back to the main
            // thread instead of being done inside the async task.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (FakePlayerProfile fake : plugin.getFakePlayerStore().getOnline()) {
                    // Compared case-insensitively with the name as passed in, matching the
                    // lowercased cache key.
                    if (fake.getEffectiveSkin().equalsIgnoreCase(name)) {
                        plugin.refreshFakePlayer(fake);
                    }
                }
            });
        });
        // The first lookup for a name always returns NONE; the real skin reaches the fakes through
        // the refresh above.
        return NONE;
    }

    public void setCustomSkin(FakePlayerProfile fake, String skinName) {
        fake.setCustomSkin(skinName);
        plugin.getFakePlayerStore().save();
        // Warms the cache for the new name. Once the download finishes, the async path refreshes
        // the online fakes whose effective skin equals skinName.
        getSkin(skinName);
        plugin.refreshFakePlayer(fake);
    }

    /**
     * The profile endpoint gives the account id for the name, the session endpoint its signed
     * "textures" property.
     */
    private SkinData fetch(String name) {
        try {
            String profileUrl = plugin.getConfig().getString("skins.profile-endpoint",
                    "https://api.mojang.com/users/profiles/minecraft/%name%");
            // The name is URL-encoded before substitution. Both endpoint templates come from
            // config, with the public defaults as fallback.
            JsonObject profile = getJson(profileUrl.replace("%name%", URLEncoder.encode(name, StandardCharsets.UTF_8)));
            if (profile == null || !profile.has("id")) {
                return NONE;
            }
            String sessionUrl = plugin.getConfig().getString("skins.session-endpoint",
                    "https://sessionserver.mojang.com/session/minecraft/profile/%uuid%?unsigned=false");
            // The "id" from the profile answer goes into the session URL unchanged. unsigned=false
            // in the default template asks for the signature to be included.
            JsonObject session = getJson(sessionUrl.replace("%uuid%", profile.get("id").getAsString()));
            if (session == null || !session.has("properties")) {
                return NONE;
            }
            for (JsonElement element : session.getAsJsonArray("properties")) {
                JsonObject property = element.getAsJsonObject();
                // Only a "textures" property that has a signature is used. The first such property
                // wins; if none is present, the method falls through to NONE.
                if ("textures".equals(property.get("name").getAsString()) && property.has("signature")) {
                    return new SkinData(property.get("value").getAsString(), property.get("signature").getAsString());
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a timeout or malformed JSON, is logged and turned into NONE.
            plugin.getLogger().warning("Skin download failed for " + name + ": " + ex.getMessage());
        }
        return NONE;
    }

    /**
     * Null when the answer is not HTTP 200, as for a name no account has.
     */
    private JsonObject getJson(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Five-second limits on connecting and reading keep a stalled endpoint from holding the
        // async worker indefinitely.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        if (conn.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public record SkinData(String value, String signature) {
        public boolean isValid() {
            // Both parts must be non-blank, so a value without a signature counts as no skin.
            return value != null && !value.isBlank() && signature != null && !signature.isBlank();
        }
    }
}
