/*
 * Lets a player redeem a code by name. After a per-player cooldown it checks, in order, that the
 * code exists, that the player holds the code's permission, that the use limit is not reached and
 * that the player has not redeemed it before. It then runs the code's reward commands from the
 * console: every one in all mode, or one picked by weight in random mode. The redemption is
 * recorded, the use count raised and the cooldown started only after a reward ran. Tab completion
 * lists codes to admins only.
 */
package org.miledex.redeemcode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public class RedeemCommand implements TabExecutor {

    private final RedeemCode plugin;
    private final DatabaseManager db;
    /**
     * Time of each player's last successful redemption in epoch milliseconds, kept only in memory.
     */
    private final HashMap<UUID, Long> cooldowns = new HashMap<>();
    private final Random random = new Random();

    public RedeemCommand(RedeemCode plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(plugin.getMessage("only_players")); return true; }
        if (args.length == 0) { player.sendMessage("§cUsage: /redeem [code]"); return true; }

        UUID uuid = player.getUniqueId();
        // The config value is in seconds, default 5, and is converted to milliseconds.
        long cooldownTime = plugin.getConfig().getInt("cooldown", 5) * 1000L;

        // --- Anti-Spam Cooldown ---
        if (cooldowns.containsKey(uuid)) {
            long timePassed = System.currentTimeMillis() - cooldowns.get(uuid);
            if (timePassed < cooldownTime) {
                // Integer division rounds down: with a 5000 ms cooldown and 1200 ms passed, 3800
                // ms remain and 3 seconds are shown; under 1000 ms left shows 0.
                long timeLeft = (cooldownTime - timePassed) / 1000;
                player.sendMessage(plugin.getMessage("cooldown").replace("%time%", String.valueOf(timeLeft)));
                return true;
            }
        }

        String code = args[0];

        // Closing each statement also closes its result set, whichever return is taken.
        try (PreparedStatement codeCheck = db.getConnection().prepareStatement("SELECT max_uses, current_uses, mode FROM codes WHERE code = ?");
             PreparedStatement playerCheck = db.getConnection().prepareStatement("SELECT * FROM redeems WHERE uuid = ? AND code = ?");
             PreparedStatement getRewards = db.getConnection().prepareStatement("SELECT chance, command FROM rewards WHERE code = ?")) {
            // 1. Check if code exists
            codeCheck.setString(1, code);
            ResultSet rsCode = codeCheck.executeQuery();

            // Existence is checked first; then each code needs its own permission built from its
            // lowercased name, so code Summer requires redeemcode.code.summer.
            if (!rsCode.next()) { player.sendMessage(plugin.getMessage("invalid_code")); return true; }
            
            // --- PER-CODE PERMISSION CHECK ---
            if (!player.hasPermission("redeemcode.code." + code.toLowerCase())) {
                player.sendMessage(plugin.getMessage("no_permission_code"));
                return true;
            }

            // max_uses -1 means no limit; otherwise the code is refused once current_uses reaches
            // max_uses, before the player's own history is checked.
            int maxUses = rsCode.getInt("max_uses");
            int currentUses = rsCode.getInt("current_uses");
            String mode = rsCode.getString("mode");

            // 2. Check Max Uses
            if (maxUses != -1 && currentUses >= maxUses) { player.sendMessage(plugin.getMessage("max_uses_reached")); return true; }

            playerCheck.setString(1, uuid.toString());
            playerCheck.setString(2, code);
            // Any redeems row for this player and code counts as the one allowed use, until an
            // admin reset deletes it.
            if (playerCheck.executeQuery().next()) { player.sendMessage(plugin.getMessage("already_used")); return true; }

            getRewards.setString(1, code);
            ResultSet rsRewards = getRewards.executeQuery();

            List<RewardData> rewards = new ArrayList<>();
            int totalWeight = 0;
            
            // totalWeight is the sum of every reward's weight and is used only by random mode.
            while (rsRewards.next()) {
                int chance = rsRewards.getInt("chance");
                String cmd = rsRewards.getString("command");
                rewards.add(new RewardData(chance, cmd));
                totalWeight += chance;
            }

            // A code with no reward rows is refused and nothing is recorded, so the player can try
            // again once rewards are added.
            if (rewards.isEmpty()) { player.sendMessage(plugin.getMessage("no_rewards")); return true; }

            // Whether any reward command was run
            boolean gotReward = false;

            if (mode.equalsIgnoreCase("random") && totalWeight > 0) {
                // --- RANDOM MODE LOGIC ---
                int roll = random.nextInt(totalWeight);
                // Subtracts each weight from a roll in [0, totalWeight) until the roll goes
                // negative. With weights 70 and 30 and a roll of 85, 85-70=15 and then 15-30=-15,
                // so the second reward runs. A zero weight subtracts nothing and so cannot end the
                // loop.
                for (RewardData reward : rewards) {
                    roll -= reward.chance;
                    if (roll < 0) {
                        // %player% becomes the redeemer's name, and the command runs as the
                        // console, not with the player's own permissions.
                        String cmdToRun = reward.command.replace("%player%", player.getName());
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmdToRun);
                        gotReward = true;
                        break; // Stop looping once a prize is rolled!
                    }
                }
            } else {
                // --- ALL MODE LOGIC (also used when random mode has no positive weight) ---
                for (RewardData reward : rewards) {
                    String cmdToRun = reward.command.replace("%player%", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmdToRun);
                    gotReward = true;
                }
            }

            
            // The record and the count increment are two separate statements, run only after
            // rewards were dispatched.
            if (gotReward) {
                try (PreparedStatement insertRedeem = db.getConnection().prepareStatement("INSERT INTO redeems (uuid, code) VALUES (?, ?)");
                     PreparedStatement updateUses = db.getConnection().prepareStatement("UPDATE codes SET current_uses = current_uses + 1 WHERE code = ?")) {
                    insertRedeem.setString(1, uuid.toString()); insertRedeem.setString(2, code); insertRedeem.executeUpdate();

                    updateUses.setString(1, code); updateUses.executeUpdate();
                }

                player.sendMessage(plugin.getMessage("redeem_success"));
                // Attempts that fail an earlier check do not start the cooldown.
                cooldowns.put(uuid, System.currentTimeMillis());
            }

        } catch (Exception e) {
            player.sendMessage(plugin.getMessage("error"));
            e.printStackTrace();
        }

        return true;
    }

    // helper class holding a reward's weight and command
    private static class RewardData {
        int chance;
        String command;
        RewardData(int chance, String command) {
            this.chance = chance;
            this.command = command;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Suggests existing codes to admins
        if ((sender.hasPermission("redeem.admin") || sender.isOp()) && args.length == 1) {
            StringUtil.copyPartialMatches(args[0], db.getAllCodes(), completions);
            Collections.sort(completions);
        }

        return completions;
    }
}
