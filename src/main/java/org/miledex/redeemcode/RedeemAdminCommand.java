/*
 * Handles the admin /redeemcode command by dispatching on the first argument to subcommands. These
 * create and delete codes, set a code's use limit and mode, add or remove weighted reward
 * commands, clear a player's redemption record, print a code's details and reload the config and
 * language files. Each subcommand runs its own SQL through the shared DatabaseManager connection
 * against the codes, rewards and redeems tables, which RedeemCommand reads when players redeem.
 * Tab completion offers subcommands, stored codes or fixed option values, depending on the
 * argument position.
 */
package org.miledex.redeemcode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.util.StringUtil;

public class RedeemAdminCommand implements TabExecutor {

    private final RedeemCode plugin;
    private final DatabaseManager db;

    public RedeemAdminCommand(RedeemCode plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the subcommand list is sent here directly, instead of returning false
        // and letting the server print its usage text.
        if (args.length == 0) { sender.sendMessage("§cUsage: /redeemcode [create|delete|info|uses|mode|addcmd|delcmd|reset|reload]"); return true; }

        // Lowercasing lets subcommands match in any letter case, while code names in later
        // arguments keep the case they were typed in.
        String subCmd = args[0].toLowerCase();

        // Any exception from a subcommand, SQL errors included, is caught below, reported with the
        // 'error' message and a stack trace, and the command still returns true.
        try {
            switch (subCmd) {
                // --- RELOAD ---
                case "reload" -> {
                    plugin.reloadFiles();
                    sender.sendMessage(plugin.getMessage("reload_success"));
                    return true;
                }

                // --- CREATE ---
                case "create" -> {
                    // Returning false makes the server print the command's usage text; delete,
                    // uses, mode, delcmd and info do the same when arguments are missing.
                    if (args.length < 2) return false;
                    // New codes start unlimited (max_uses -1), unused and in all mode; OR IGNORE
                    // makes SQLite skip a row that violates a table constraint instead of raising
                    // an error, and the message below is sent either way.
                    try (PreparedStatement stmt = db.getConnection().prepareStatement("INSERT OR IGNORE INTO codes (code, max_uses, current_uses, mode) VALUES (?, -1, 0, 'all')")) {
                        stmt.setString(1, args[1]);
                        stmt.executeUpdate();
                    }
                    sender.sendMessage("§aCode " + args[1] + " created!");
                    return true;
                }

                // --- DELETE ---
                case "delete" -> {
                    if (args.length < 2) return false;
                    // The code row and its rewards are removed by two separate statements; redeems
                    // rows for the code are not touched.
                    try (PreparedStatement delCode = db.getConnection().prepareStatement("DELETE FROM codes WHERE code = ?")) {
                        delCode.setString(1, args[1]); delCode.executeUpdate();
                    }
                    try (PreparedStatement delRewards = db.getConnection().prepareStatement("DELETE FROM rewards WHERE code = ?")) {
                        delRewards.setString(1, args[1]); delRewards.executeUpdate();
                    }
                    sender.sendMessage("§cCode " + args[1] + " and its rewards deleted.");
                    return true;
                }

                // --- SET USES ---
                case "uses" -> {
                    if (args.length < 3) return false;
                    try {
                        // 'infinite' in any case is stored as -1, which RedeemCommand reads as no
                        // limit; other text must parse as an int, so '10' stores 10, while 0 or a
                        // negative other than -1 refuses every redemption, since current_uses
                        // starts at 0 and only grows.
                        int uses = args[2].equalsIgnoreCase("infinite") ? -1 : Integer.parseInt(args[2]);
                        try (PreparedStatement stmt = db.getConnection().prepareStatement("UPDATE codes SET max_uses = ? WHERE code = ?")) {
                            // Naming a code that does not exist updates no rows, and the success
                            // message is still sent.
                            stmt.setInt(1, uses); stmt.setString(2, args[1]); stmt.executeUpdate();
                        }
                        sender.sendMessage("§aMax uses for " + args[1] + " set to " + args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(plugin.getMessage("invalid_number"));
                    }
                    return true;
                }

                // --- SET MODE ---
                case "mode" -> {
                    if (args.length < 3) return false;
                    String mode = args[2].toLowerCase();
                    // Only the two modes RedeemCommand acts on are accepted, and the lowercased
                    // form is what gets stored.
                    if (!mode.equals("all") && !mode.equals("random")) {
                        sender.sendMessage("§cMode must be 'all' or 'random'.");
                        return true;
                    }
                    try (PreparedStatement stmt = db.getConnection().prepareStatement("UPDATE codes SET mode = ? WHERE code = ?")) {
                        stmt.setString(1, mode); stmt.setString(2, args[1]); stmt.executeUpdate();
                    }
                    sender.sendMessage(plugin.getMessage("mode_set").replace("%code%", args[1]).replace("%mode%", mode));
                    return true;
                }

                // --- ADD COMMAND ---
                case "addcmd" -> {
                    if (args.length < 4) { sender.sendMessage("§cUsage: /redeemcode addcmd [code] [chance] [command]"); return true; }
                    int chance;
                    // Any int is accepted as the weight; it only matters in random mode, where it
                    // is summed with the code's other weights.
                    try { chance = Integer.parseInt(args[2]); } catch (NumberFormatException e) { sender.sendMessage(plugin.getMessage("invalid_number")); return true; }
                    
                    StringBuilder cmdBuilder = new StringBuilder();
                    // Every argument after the weight is rejoined with single spaces and the
                    // trailing space trimmed, so 'addcmd vip 50 give %player% diamond 3' stores
                    // 'give %player% diamond 3'.
                    for (int i = 3; i < args.length; i++) cmdBuilder.append(args[i]).append(" ");

                    // The reward row is inserted without checking that the code exists in codes.
                    try (PreparedStatement stmt = db.getConnection().prepareStatement("INSERT INTO rewards (code, chance, command) VALUES (?, ?, ?)")) {
                        stmt.setString(1, args[1]); stmt.setInt(2, chance); stmt.setString(3, cmdBuilder.toString().trim());
                        stmt.executeUpdate();
                    }
                    sender.sendMessage("§aCommand added to " + args[1] + " with weight: " + chance);
                    return true;
                }

                // --- DELETE COMMAND (by its number within the code's reward list) ---
                case "delcmd" -> {
                    if (args.length < 3) return false;
                    int targetLocalId;
                    try { targetLocalId = Integer.parseInt(args[2]); } catch (NumberFormatException e) { sender.sendMessage(plugin.getMessage("invalid_number")); return true; }

                    // Reward numbers are 1-based, as info prints them, so 0 or a negative is
                    // refused before it would become a negative OFFSET.
                    if (targetLocalId < 1) { sender.sendMessage("§cPlease enter a valid reward number (1 or higher)."); return true; }

                    // Turns the per-code number into the table id by ordering this code's rewards
                    // by id, the same order info lists them in: number 3 becomes OFFSET 2, the
                    // third-lowest id. After a deletion, later rewards move up one number.
                    try (PreparedStatement findCmd = db.getConnection().prepareStatement("SELECT id FROM rewards WHERE code = ? ORDER BY id ASC LIMIT 1 OFFSET ?")) {
                        findCmd.setString(1, args[1]);
                        findCmd.setInt(2, targetLocalId - 1);
                        ResultSet rsFind = findCmd.executeQuery();

                        if (rsFind.next()) {
                            // Deleting by id removes only that one row, even if another reward of
                            // the code has the same command text.
                            int globalId = rsFind.getInt("id");
                            try (PreparedStatement delCmd = db.getConnection().prepareStatement("DELETE FROM rewards WHERE id = ?")) {
                                delCmd.setInt(1, globalId); delCmd.executeUpdate();
                            }
                            sender.sendMessage("§cCommand #" + targetLocalId + " removed from " + args[1]);
                        } else {
                            sender.sendMessage("§cCould not find command #" + targetLocalId + " for that code.");
                        }
                    }
                    return true;
                }

                // --- RESET PLAYER REDEMPTION ---
                case "reset" -> {
                    if (args.length < 3) {
                        sender.sendMessage("§cUsage: /redeemcode reset [player] [code]");
                        return true;
                    }
                    
                    // Fetches player's UUID
                    OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                    // Rejects names the server does not know, that is, players who have neither
                    // played before nor are online now.
                    if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
                        sender.sendMessage(plugin.getMessage("player_not_found"));
                        return true;
                    }

                    // Removing the redeems row lets the player redeem this code again, but
                    // current_uses is left unchanged, so a code at its use limit still refuses
                    // them.
                    try (PreparedStatement stmt = db.getConnection().prepareStatement("DELETE FROM redeems WHERE uuid = ? AND code = ?")) {
                        stmt.setString(1, target.getUniqueId().toString());
                        stmt.setString(2, args[2]);
                        
                        // Number of deleted redemptions
                        int rows = stmt.executeUpdate();
                        
                        // A count of 0 means no redemption of that code was recorded for the
                        // player.
                        if (rows > 0) {
                            sender.sendMessage(plugin.getMessage("reset_success").replace("%player%", args[1]).replace("%code%", args[2]));
                        } else {
                            sender.sendMessage(plugin.getMessage("reset_not_used").replace("%player%", args[1]));
                        }
                    }
                    return true;
                }

                // --- INFO ---
                case "info" -> {
                    if (args.length < 2) return false;
                    try (PreparedStatement codeStmt = db.getConnection().prepareStatement("SELECT max_uses, current_uses, mode FROM codes WHERE code = ?")) {
                        codeStmt.setString(1, args[1]);
                        ResultSet rs = codeStmt.executeQuery();
                    
                        if (rs.next()) {
                            int max = rs.getInt("max_uses");
                            int current = rs.getInt("current_uses");
                            String currentMode = rs.getString("mode");
                            // -1 is shown as Infinite, matching what the uses subcommand stores
                            // for 'infinite'.
                            String usesStr = (max == -1) ? "Infinite" : String.valueOf(max);
                        
                            sender.sendMessage("§e--- Info for Code: §b" + args[1] + " §e---");
                            sender.sendMessage("§7Uses: §a" + current + " / " + usesStr);
                            sender.sendMessage("§7Mode: §6" + currentMode.toUpperCase());
                            sender.sendMessage("§7Rewards:");
                        
                            try (PreparedStatement rewardStmt = db.getConnection().prepareStatement("SELECT chance, command FROM rewards WHERE code = ? ORDER BY id ASC")) {
                                rewardStmt.setString(1, args[1]);
                                ResultSet rsRewards = rewardStmt.executeQuery();
                        
                                // Numbering from 1 in id order gives the numbers that delcmd
                                // accepts.
                                int localId = 1; 
                                while (rsRewards.next()) {
                                    sender.sendMessage("§8[§c" + localId + "§8] §e(Weight: " + rsRewards.getInt("chance") + ") §f" + rsRewards.getString("command"));
                                    localId++;
                                }
                            }
                        } else {
                            sender.sendMessage("§cCode not found.");
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            sender.sendMessage(plugin.getMessage("error"));
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Suggestions depend on the argument position and on the subcommand in args[0], and each list
     * is filtered to entries that start with what has been typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Provide suggestions for sub commands
        if (args.length == 1) {
            List<String> subCmds = Arrays.asList("create", "delete", "info", "uses", "mode", "addcmd", "delcmd", "reset", "reload");
            StringUtil.copyPartialMatches(args[0], subCmds, completions);
        }
        // 2 argument (Usually the code itself)
        else if (args.length == 2) {
            List<String> requiresCode = Arrays.asList("delete", "info", "uses", "mode", "addcmd", "delcmd");
            // Create gets no suggestions here; for reset, null is returned instead of a list,
            // which makes the server fall back to player names and skips the sort below.
            if (requiresCode.contains(args[0].toLowerCase())) {
                // Fetches the active codes to auto-complete them
                StringUtil.copyPartialMatches(args[1], db.getAllCodes(), completions);
            } else if (args[0].equalsIgnoreCase("reset")) {
                // Provide suggestions for online players names for reset
                return null;
            }
        }
        // 3. (Sub-options)
        else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("uses")) {
                // The numbers are only sample values, since uses accepts any int.
                List<String> useOptions = Arrays.asList("infinite", "1", "10", "100");
                StringUtil.copyPartialMatches(args[2], useOptions, completions);
            } else if (args[0].equalsIgnoreCase("mode")) {
                List<String> modeOptions = Arrays.asList("all", "random");
                StringUtil.copyPartialMatches(args[2], modeOptions, completions);
            } else if (args[0].equalsIgnoreCase("reset")) {
                // Code
                StringUtil.copyPartialMatches(args[2], db.getAllCodes(), completions);
            }
        }

        // Positions with no suggestions, such as a fourth argument, return the empty list.
        Collections.sort(completions);
        return completions;
    }
}
