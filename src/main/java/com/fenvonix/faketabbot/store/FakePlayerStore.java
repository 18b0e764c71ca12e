/*
 * Keeps fake player profiles in memory, keyed by lower-cased name, and persists each one as its
 * own YAML file under the plugin's players folder. load sets the folder, converts any old
 * single-file store into per-player files, then reads every .yml file back in. Mutators such as
 * add, setOnline and remove write or delete that player's file at once, while save rewrites all of
 * them. Keys and file names both come from the lower-cased name, which is how remove finds the
 * file to delete.
 */
package com.fenvonix.faketabbot.store;

import com.fenvonix.faketabbot.model.FakePlayerProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class FakePlayerStore {
    private final JavaPlugin plugin;
    /**
     * A LinkedHashMap keeps iteration in load order, then in the order of later adds, so getAll
     * and getOnline follow that order.
     */
    private final Map<String, FakePlayerProfile> players = new LinkedHashMap<>();
    private File playersDir;

    public FakePlayerStore(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            if (!plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder.");
            }
        }

        playersDir = new File(plugin.getDataFolder(), "players");
        if (!playersDir.exists()) {
            if (!playersDir.mkdirs()) {
                plugin.getLogger().warning("Could not create players directory.");
            }
        }

        // Clearing first makes load a full reload rather than a merge.
        players.clear();

        File oldFile = new File(plugin.getDataFolder(), "fake-players.yml");
        if (oldFile.exists()) {
            // Migration runs before the folder is listed, so players it writes are loaded in this
            // same pass.
            migrateOldFile(oldFile);
        }

        File[] files = playersDir.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable, which leaves the store
        // empty.
        if (files == null) return;

        for (File file : files) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

            String name = cfg.getString("name");
            if (name == null || name.isEmpty()) {
                // Falls back to the file name, for example "steve.yml" gives "steve".
                name = file.getName().replace(".yml", "");
            }

            UUID uuid;
            String uuidRaw = cfg.getString("uuid");
            if (uuidRaw != null && !uuidRaw.isEmpty()) {
                try {
                    uuid = UUID.fromString(uuidRaw);
                } catch (IllegalArgumentException ex) {
                    uuid = generateOfflineUuid(name);
                }
            } else {
                uuid = generateOfflineUuid(name);
            }

            String group = cfg.getString("group", plugin.getConfig().getString("fake-players.default-group", "member"));
            // Negative pings are clamped, so -5 becomes 0. The default comes from the main config
            // when the file has no ping.
            int ping = Math.max(0, cfg.getInt("ping", plugin.getConfig().getInt("fake-players.default-ping", 42)));
            long lastJoinedAt = cfg.getLong("lastJoinedAt", System.currentTimeMillis());
            long lastDisconnectedAt = cfg.getLong("lastDisconnectedAt", 0L);

            String customSkin = cfg.getString("customSkin", null);
            String customMood = cfg.getString("customMood", null);

            FakePlayerProfile fake = new FakePlayerProfile(uuid, name, group, ping, lastJoinedAt, lastDisconnectedAt, customSkin, customMood);
            // Two files carrying the same name in different case share one key, and the one read
            // later replaces the earlier.
            players.put(name.toLowerCase(), fake);
        }
    }

    private void migrateOldFile(File oldFile) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(oldFile);
        ConfigurationSection section = cfg.getConfigurationSection("players");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection p = section.getConfigurationSection(key);
                if (p == null) continue;

                // The section key stands in for a missing name, and the lower-cased name picks the
                // new file.
                String name = p.getString("name", key);
                File newFile = new File(playersDir, name.toLowerCase() + ".yml");

                YamlConfiguration newCfg = new YamlConfiguration();

                UUID uuid;
                String uuidRaw = p.getString("uuid");
                if (uuidRaw != null && !uuidRaw.isEmpty()) {
                    try {
                        uuid = UUID.fromString(uuidRaw);
                    } catch (Exception e) {
                        uuid = generateOfflineUuid(name);
                    }
                } else {
                    uuid = generateOfflineUuid(name);
                }

                newCfg.set("name", name);
                newCfg.set("uuid", uuid.toString());
                // Only these fields are carried over, so migrated players start with no custom
                // skin or mood. A missing lastJoinedAt becomes 0 here, while load would default it
                // to the current time.
                newCfg.set("group", p.getString("group", "member"));
                newCfg.set("ping", p.getInt("ping", 42));
                newCfg.set("lastJoinedAt", p.getLong("lastJoinedAt", 0L));
                newCfg.set("lastDisconnectedAt", p.getLong("lastDisconnectedAt", 0L));

                try {
                    newCfg.save(newFile);
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to migrate player: " + name);
                }
            }
        }
        // Once the old file is gone, the next load skips migration.
        oldFile.delete();
    }

    public void save() {
        // Handles save being called before load, which is what normally sets the folder.
        if (playersDir == null) {
            playersDir = new File(plugin.getDataFolder(), "players");
            if (!playersDir.exists()) playersDir.mkdirs();
        }

        for (FakePlayerProfile fake : players.values()) {
            savePlayer(fake);
        }
    }

    private void savePlayer(FakePlayerProfile fake) {
        File file = new File(playersDir, fake.getName().toLowerCase() + ".yml");
        // A fresh configuration replaces the whole file, so a skin or mood that is now null is
        // dropped rather than kept.
        YamlConfiguration cfg = new YamlConfiguration();

        cfg.set("name", fake.getName());
        cfg.set("uuid", fake.getUuid().toString());
        cfg.set("group", fake.getGroup());
        // The base ping, not the fluctuated one, so a restart fluctuates around the same value.
        cfg.set("ping", fake.getBasePing());
        cfg.set("lastJoinedAt", fake.getLastJoinedAt());
        cfg.set("lastDisconnectedAt", fake.getLastDisconnectedAt());

        if (fake.getCustomSkin() != null) cfg.set("customSkin", fake.getCustomSkin());
        // The current mood is written under "customMood", the key load reads back as the custom
        // mood.
        if (fake.getCurrentMood() != null) cfg.set("customMood", fake.getCurrentMood());

        try {
            cfg.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Failed to save " + file.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Uses the same name-based scheme as offline-mode servers. The name is case-sensitive, so
     * "Steve" and "steve" give different UUIDs.
     */
    public UUID generateOfflineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Optional<FakePlayerProfile> getByName(String name) {
        if (name == null) return Optional.empty();
        return Optional.ofNullable(players.get(name.toLowerCase()));
    }

    public Collection<FakePlayerProfile> getAll() {
        // A read-only live view, so it reflects later adds and removes.
        return Collections.unmodifiableCollection(players.values());
    }

    public Collection<FakePlayerProfile> getOnline() {
        // Unlike getAll, this is a snapshot taken at call time.
        return players.values().stream()
                .filter(FakePlayerProfile::isOnline)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableCollection));
    }

    public void setOnline(FakePlayerProfile fake, boolean online) {
        if (online) {
            fake.setLastJoinedAt(System.currentTimeMillis());
            // Zero marks a player as currently joined, which canRejoin treats as not eligible.
            fake.setLastDisconnectedAt(0L);
        } else {
            fake.setLastDisconnectedAt(System.currentTimeMillis());
        }
        savePlayer(fake);
    }

    public boolean canRejoin(FakePlayerProfile fake) {
        if (fake.getLastDisconnectedAt() == 0L) return false;

        // Whole hours by integer division: 9h59m gives 9 and is refused, 10h gives 10 and is
        // allowed. A clock set backwards gives a negative value and is refused.
        long hoursSinceDisconnect = (System.currentTimeMillis() - fake.getLastDisconnectedAt()) / (1000L * 60 * 60);
        return hoursSinceDisconnect >= 10L;
    }

    public boolean add(FakePlayerProfile fake) {
        String key = fake.getName().toLowerCase();
        // Names compare case-insensitively, so adding "Steve" fails while "steve" exists, and
        // nothing is saved.
        if (players.containsKey(key)) return false;
        players.put(key, fake);
        savePlayer(fake);
        return true;
    }

    public Optional<FakePlayerProfile> remove(String name) {
        if (name == null) return Optional.empty();

        FakePlayerProfile removed = players.remove(name.toLowerCase());
        if (removed != null) {
            // Rebuilds the file name from the stored name, so the file is found whatever case the
            // caller used.
            File file = new File(playersDir, removed.getName().toLowerCase() + ".yml");
            if (file.exists()) {
                file.delete();
            }
        }
        return Optional.ofNullable(removed);
    }
}
