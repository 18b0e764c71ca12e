package com.fenvonix.faketabbot;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Runner;

/**
 * Runs the plug-in on the stand-in server in a server folder of its own, with console lines, and
 * gives back what the console and the players were shown.
 */
final class StandInRun {
    final Path folder;
    final File dataFolder;

    StandInRun(Path folder) throws Exception {
        this.folder = folder;
        this.dataFolder = folder.resolve("plugins/FakeTabAi").toFile();
        // No typos, so lines can be compared, and no skin downloads leave this machine.
        set("chat.humanize.typo-chance", 0);
        set("skins.profile-endpoint", "http://127.0.0.1:9/%name%");
    }

    /** Sets a config.yml key before the next start. */
    StandInRun set(String key, Object value) throws Exception {
        File file = new File(dataFolder, "config.yml");
        // The first set copies the bundled config.yml from the test classpath, so every key not
        // set keeps its default. Without that resource the stream is null and the copy fails.
        if (!file.exists()) {
            Files.createDirectories(dataFolder.toPath());
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            }
        }
        // Each call reloads and rewrites the whole file. A null value removes the key, which lets
        // a test start without it.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(key, value);
        config.save(file);
        return this;
    }

    /** Starts the server, runs the lines with fast ticks, stops it and returns all it printed. */
    String run(String... lines) throws Exception {
        return Runner.run(folder.toFile(), true, true, Arrays.asList(lines));
    }

    /** Like run, with ticks at real speed, for timers that count real seconds. */
    String runRealTime(String... lines) throws Exception {
        return Runner.run(folder.toFile(), false, true, Arrays.asList(lines));
    }

    /** The first row the query finds in the plug-in's database, its columns joined by spaces; null when none. */
    String firstRow(String sql) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "database.db"));
             ResultSet rows = db.createStatement().executeQuery(sql)) {
            if (!rows.next()) {
                return null;
            }
            List<String> columns = new ArrayList<>();
            // JDBC columns start at 1. An SQL NULL is joined in as the word null.
            for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                columns.add(rows.getString(i));
            }
            return String.join(" ", columns);
        }
    }

    /**
     * Keeps the lines that begin with prefix, in printed order, and is empty when none do.
     * "[Steve]" does not pick up "[Steve tablist]" lines, because the bracket closes right after
     * the name.
     */
    static List<String> lines(String output, String prefix) {
        return output.lines().filter(line -> line.startsWith(prefix)).toList();
    }
}
