/*
 * Plugin entry point: on enable it prepares config.yml and lang.yml, connects one DatabaseManager
 * and passes it to the /redeem and /redeemcode executors, which also complete tabs. On disable it
 * disconnects. It also serves the prefixed, colour-translated messages that both commands send.
 */
package org.miledex.redeemcode;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class RedeemCode extends JavaPlugin {

    private DatabaseManager dbManager;
    private FileConfiguration lang;
    private File langFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        createLangFile(); // Build the lang.yml on startup
        dbManager = new DatabaseManager(this);
        dbManager.connect();

        RedeemCommand redeemCmd = new RedeemCommand(this, dbManager);
        getCommand("redeem").setExecutor(redeemCmd);
        getCommand("redeem").setTabCompleter(redeemCmd);
        
        RedeemAdminCommand adminCmd = new RedeemAdminCommand(this, dbManager);
        getCommand("redeemcode").setExecutor(adminCmd);
        getCommand("redeemcode").setTabCompleter(adminCmd);

        getLogger().info("RedeemCode has been enabled!");
    }

    @Override
    public void onDisable() {
        // dbManager is still null if enabling stopped before it was created.
        if (dbManager != null) {
            dbManager.disconnect();
        }
        getLogger().info("RedeemCode has been disabled!");
    }

    public void createLangFile() {
        langFile = new File(getDataFolder(), "lang.yml");
        // The bundled lang.yml is copied only when absent, so edits on disk are kept.
        if (!langFile.exists()) {
            langFile.getParentFile().mkdirs();
            saveResource("lang.yml", false);
        }
        lang = YamlConfiguration.loadConfiguration(langFile);
    }

    public void reloadFiles() {
        reloadConfig();
        // Reuses the File set by createLangFile, so that method must have run first, as onEnable
        // ensures.
        lang = YamlConfiguration.loadConfiguration(langFile);
    }

    public String getMessage(String path) {
        // A key missing from lang.yml yields a visible 'Message missing' text rather than null,
        // and & colour codes become section-sign codes.
        String prefix = lang.getString("prefix", "&8[&6RedeemCode&8] ");
        String message = lang.getString("messages." + path, "&cMessage missing: " + path);
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }
}
