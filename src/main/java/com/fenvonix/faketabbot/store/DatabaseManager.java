package com.fenvonix.faketabbot.store;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The SQLite database in the plugin folder that keeps the chat memory. The server ships the SQLite
 * driver, so the plugin does not bundle it.
 */
public class DatabaseManager {
    private final JavaPlugin plugin;
    private Connection connection;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the database and creates the tables FakeChatService uses when they are absent. Their
     * keys make its REPLACE INTO statements replace a row instead of adding one.
     */
    public void connect() {
        File file = new File(plugin.getDataFolder(), "database.db");
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS player_memories (name TEXT PRIMARY KEY, "
                        + "last_seen_millis INTEGER, last_chat_millis INTEGER, active_fake_name TEXT, "
                        + "conversation_lock_until_millis INTEGER, last_topic TEXT, last_advice TEXT, last_location TEXT, "
                        + "last_real_message TEXT, last_fake_reply TEXT, last_interaction_millis INTEGER)");
                // The composite key keeps one score per pair of real player and fake.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS player_friendships (real_player TEXT, fake_player TEXT, "
                        + "score INTEGER, PRIMARY KEY (real_player, fake_player))");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fake_activities (name TEXT PRIMARY KEY, action TEXT, "
                        + "location TEXT, detail TEXT, set_at_millis INTEGER, last_mention_millis INTEGER)");
                // The AUTOINCREMENT id gives each history line its own row, so lines are added and
                // never replaced.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS conversation_history (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "timestamp INTEGER, line TEXT)");
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Could not open the database " + file.getName() + ": " + ex.getMessage());
            // Closing after a failed setup leaves the connection null, the state getConnection
            // reports as not connected.
            disconnect();
        }
    }

    /**
     * Null while not connected.
     */
    public Connection getConnection() {
        return connection;
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ex) {
            plugin.getLogger().warning("Could not close the database: " + ex.getMessage());
        }
        // The connection is cleared even when close fails, so a second disconnect does nothing.
        connection = null;
    }
}
