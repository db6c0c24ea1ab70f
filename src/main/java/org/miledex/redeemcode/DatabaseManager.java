/*
 * Keeps the plug-in's one SQLite connection to database.db in its data folder. connect opens the
 * connection and creates the codes, rewards and redeems tables when they are absent. getConnection
 * hands that same connection to callers, and disconnect closes it. The connection is set only by
 * connect, so connect must run before getConnection or getAllCodes give anything usable. Each
 * SQLException is logged, never thrown.
 */
package org.miledex.redeemcode;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private final RedeemCode plugin;
    /**
     * Null until connect opens it; disconnect closes it but leaves the field set.
     */
    private Connection connection;

    public DatabaseManager(RedeemCode plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        try {
            File dbFile = new File(plugin.getDataFolder(), "database.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());

            // Rewards and redeems are linked to their code by its text alone.
            try (Statement stmt = connection.createStatement()) {
                // IF NOT EXISTS leaves the tables and rows of an earlier run in place, so codes
                // outlive a restart.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS codes (code TEXT PRIMARY KEY, max_uses INTEGER, current_uses INTEGER, mode TEXT)");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS rewards (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, chance INTEGER, command TEXT)");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS redeems (uuid TEXT, code TEXT)");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not connect to the database: " + e.getMessage());
        }
    }

    public void disconnect() {
        try {
            // Null when connect never ran or failed to open the file.
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not close the database: " + e.getMessage());
        }
    }

    public Connection getConnection() {
        return connection;
    }

    // Used by tab completion, whose callers catch nothing, so errors give an empty list.
    public List<String> getAllCodes() {
        List<String> codes = new ArrayList<>();
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT code FROM codes")) {
            while (rs.next()) codes.add(rs.getString("code"));
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not read the codes: " + e.getMessage());
        }
        return codes;
    }
}
