/*
 * End-to-end tests that start StandInServer in a JUnit temporary folder, type console lines at it
 * and return everything it printed up to the plug-in's disable. A line "Name: ..." is sent by that
 * player, "op" and "perm" grant rights, and "tab" asks for completions. Any line no command
 * handles is echoed as "[server] ran: ...", which is how reward commands show. Each run clears the
 * server's players and commands but keeps the folder, so a second run in one test sees the files
 * and database the first left.
 */
package org.miledex.redeemcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class RedeemCodeTest {

    /**
     * Colour-coded prefix before the plug-in's player messages; usage, info and some admin replies
     * lack it, so asserts add it only where the output has it.
     */
    private static final String PREFIX = "§8[§6RedeemCode§8] ";

    /**
     * New for each test; the plug-in's files go under plugins/RedeemCode inside it.
     */
    @TempDir
    File folder;
    private JavaPlugin plugin;

    /** Starts the stand-in server on the temporary folder, types the lines at its console and returns what it printed. */
    private String run(String... lines) throws Exception {
        return run(new BufferedReader(new StringReader(String.join("\n", lines))));
    }

    private String run(BufferedReader console) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        plugin = StandInServer.run(folder, console, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Like run(lines), and after the last line, while the plug-in still runs, locks the database from another connection. */
    private String runThenLockTheDatabase(String... lines) throws Exception {
        return run(new BufferedReader(new StringReader(String.join("\n", lines))) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                // Reached on the read that ends the input, when every line has run but onDisable
                // has not; a SQLException leaves the server loop as an IOException and fails the
                // test.
                if (line == null) {
                    try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + dataFile("database.db")); Statement stmt = other.createStatement()) {
                        stmt.execute("BEGIN EXCLUSIVE");
                    } catch (SQLException e) {
                        throw new IOException(e);
                    }
                }
                return line;
            }
        });
    }

    private Path dataFile(String name) {
        // Must match the folder the server builds from the name in plugin.yml.
        return folder.toPath().resolve("plugins/RedeemCode/" + name);
    }

    private void noCooldown() throws IOException {
        // The empty name resolves to the plug-in folder itself; since config.yml exists before the
        // run, the default copy saved at enable does not replace it.
        Files.createDirectories(dataFile(""));
        // Without a zero cooldown, a second redeem right after the first gets the wait message, as
        // redeemIsRefused shows, instead of the refusal the test checks.
        Files.writeString(dataFile("config.yml"), "cooldown: 0\n");
    }

    private static void assertShows(String out, String... messages) {
        // A message spanning several lines also checks their order.
        for (String message : messages) assertTrue(out.contains(message), message + " is missing from:\n" + out);
    }

    @Test
    void enablingWritesTheFilesAndTheCodesOutliveARestart() throws Exception {
        String out = run("redeemcode create WELCOME", "redeemcode addcmd WELCOME 3 say hi", "Steve: /redeem NOPE");
        for (String name : List.of("config.yml", "lang.yml", "database.db")) assertTrue(Files.isRegularFile(dataFile(name)), name);
        assertShows(out, "[RedeemCode] RedeemCode has been enabled!", "[CONSOLE] §aCode WELCOME created!",
                "[Steve] " + PREFIX + "§cThat code does not exist.", "[RedeemCode] RedeemCode has been disabled!");
        // Reads the private dbManager field to check that onDisable closed the connection.
        Field dbManager = RedeemCode.class.getDeclaredField("dbManager");
        dbManager.setAccessible(true);
        assertTrue(((DatabaseManager) dbManager.get(plugin)).getConnection().isClosed());

        // A second run in the same folder still lists the reward stored before the restart.
        assertShows(run("redeemcode info WELCOME"), "[CONSOLE] §8[§c1§8] §e(Weight: 3) §fsay hi");
    }

    @Test
    void redeemInAllModeRunsEveryRewardOnce() throws Exception {
        noCooldown();
        String out = run("redeemcode create WELCOME", "redeemcode addcmd WELCOME 1 give %player% diamond 1",
                "redeemcode addcmd WELCOME 1 say Welcome %player%", "perm Steve redeemcode.code.welcome",
                "Steve: /redeem WELCOME", "Steve: /redeem WELCOME", "redeemcode info WELCOME");
        // Both rewards run in the order added, with %player% replaced, before the success message;
        // the refused second redeem leaves the count at 1 of Infinite, as no limit was set.
        assertShows(out, "[server] ran: give Steve diamond 1\n[server] ran: say Welcome Steve\n"
                + "[Steve] " + PREFIX + "§aCode redeemed successfully!\n"
                + "[Steve] " + PREFIX + "§cYou have already redeemed this code.\n", "§7Uses: §a1 / Infinite");
    }

    @Test
    void redeemInRandomModeRunsOneRewardByWeight() throws Exception {
        List<String> lines = new ArrayList<>(List.of("redeemcode create LUCKY", "redeemcode addcmd LUCKY 0 give %player% dirt",
                "redeemcode addcmd LUCKY 1 give %player% diamond", "redeemcode mode LUCKY random"));
        // Twenty different players, each op so the code's permission holds, redeem once.
        for (int i = 0; i < 20; i++) lines.addAll(List.of("op P" + i, "P" + i + ": /redeem LUCKY"));
        String out = run(lines.toArray(String[]::new));
        // Splitting with limit -1 counts each "ran: ": exactly 20 means one reward per redeem, and
        // no dirt means the weight 0 reward is never drawn.
        assertEquals(20, out.split("ran: ", -1).length - 1, out);
        assertFalse(out.contains("dirt"), out);
    }

    @Test
    void redeemIsRefused() throws Exception {
        // Steve is refused for permission before the perm lines and gets the no-rewards reply on
        // EMPTY. Alex takes ONCE's single use, so Steve then hits the limit. After Steve redeems
        // OTHER, the default cooldown answers his next EMPTY with the wait message instead.
        String out = runThenLockTheDatabase("redeemcode create ONCE", "redeemcode addcmd ONCE 1 say once", "redeemcode uses ONCE 1",
                "redeemcode create EMPTY", "redeemcode create OTHER", "redeemcode addcmd OTHER 1 say other",
                "redeem ONCE", "Steve: /redeem", "Steve: /redeem NOPE", "Steve: /redeem ONCE",
                "perm Steve redeemcode.code.once", "perm Steve redeemcode.code.empty", "perm Steve redeemcode.code.other",
                "perm Alex redeemcode.code.once", "Steve: /redeem EMPTY", "Alex: /redeem ONCE", "Steve: /redeem ONCE",
                "Steve: /redeem OTHER", "Steve: /redeem EMPTY");
        assertShows(out, "[CONSOLE] " + PREFIX + "§cOnly players can redeem codes.", "[Steve] §cUsage: /redeem [code]",
                "[Steve] " + PREFIX + "§cThat code does not exist.",
                "[Steve] " + PREFIX + "§cYou do not have permission to redeem this code.",
                "[Steve] " + PREFIX + "§cThis code has no rewards.",
                "[server] ran: say once\n[Alex] " + PREFIX + "§aCode redeemed successfully!\n"
                        + "[Steve] " + PREFIX + "§cThis code has reached its maximum uses.\n"
                        + "[server] ran: say other\n[Steve] " + PREFIX + "§aCode redeemed successfully!\n"
                        + "[Steve] " + PREFIX + "§cPlease wait ");
    }

    @Test
    void adminManagesACode() throws Exception {
        // "say" is no plug-in command, so each "say -" is echoed as "[server] ran: say -";
        // splitting at that echo gives one piece per step, steps[0] to steps[4].
        String[] steps = run("redeemcode create GIFT", "redeemcode info GIFT", "say -",
                "redeemcode addcmd GIFT 5 give %player% diamond 1", "redeemcode addcmd GIFT 2 say hello",
                "redeemcode uses GIFT 10", "redeemcode mode GIFT RANDOM", "redeemcode info GIFT", "say -",
                "redeemcode delcmd GIFT 1", "redeemcode info GIFT", "say -",
                "redeemcode delete GIFT", "redeemcode info GIFT", "redeemcode create GIFT", "redeemcode info GIFT", "say -",
                "redeemcode uses GIFT many", "redeemcode mode GIFT sometimes", "redeemcode info",
                "Steve: /redeemcode create MINE", "redeemcode info MINE").split("\\[server] ran: say -\n");
        // Info of a code with no settings: 0 uses of no limit, mode ALL, an empty reward list.
        String fresh = "[CONSOLE] §7Uses: §a0 / Infinite\n[CONSOLE] §7Mode: §6ALL\n[CONSOLE] §7Rewards:\n";
        assertTrue(steps[0].endsWith(fresh), steps[0]);
        // The mode typed as RANDOM is confirmed in lower case but listed in upper case.
        assertShows(steps[1], PREFIX + "§aMode of §eGIFT §aset to §erandom§a.", "[CONSOLE] §7Uses: §a0 / 10\n"
                + "[CONSOLE] §7Mode: §6RANDOM\n[CONSOLE] §7Rewards:\n[CONSOLE] §8[§c1§8] §e(Weight: 5) §fgive %player% diamond 1\n"
                + "[CONSOLE] §8[§c2§8] §e(Weight: 2) §fsay hello\n");
        // After reward 1 is deleted the other is listed as 1, so the number is the position, not
        // the stored id.
        assertTrue(steps[2].endsWith("§7Rewards:\n[CONSOLE] §8[§c1§8] §e(Weight: 2) §fsay hello\n"), steps[2]);
        assertShows(steps[3], "[CONSOLE] §cCode not found.\n");
        // The recreated code has no rewards, so delete also removed those stored under its text.
        assertTrue(steps[3].endsWith(fresh), steps[3]);
        // A bad number or mode is refused, info without a code shows the usage line, and Steve
        // lacks the command's permission, so MINE is never created.
        assertShows(steps[4], "[CONSOLE] " + PREFIX + "§cPlease enter a valid number.", "[CONSOLE] §cMode must be 'all' or 'random'.",
                "[CONSOLE] /redeemcode <create|delete|info|uses|mode|addcmd|delcmd|reset|reload> [code] [value]",
                "[Steve] §cYou do not have permission to use this command.\n[CONSOLE] §cCode not found.");
    }

    @Test
    void resetLetsAPlayerRedeemAgain() throws Exception {
        noCooldown();
        String out = run("redeemcode create GIFT", "redeemcode addcmd GIFT 1 say gift for %player%",
                "perm Steve redeemcode.code.gift", "perm Alex redeemcode.code.gift", "Steve: /redeem GIFT",
                "redeemcode reset Steve GIFT", "Steve: /redeem GIFT", "redeemcode reset Nobody GIFT", "redeemcode reset Alex GIFT");
        assertEquals(2, out.split("ran: say gift for Steve", -1).length - 1, out);
        // Nobody was never named before, so the lookup gives a player who has not played; Alex
        // joined through his perm line but never redeemed.
        assertShows(out, "[CONSOLE] " + PREFIX + "§eSteve §acan redeem §eGIFT §aagain.", "[CONSOLE] " + PREFIX + "§cPlayer not found.",
                "[CONSOLE] " + PREFIX + "§eAlex §chas not redeemed that code.");
    }

    @Test
    void reloadReadsAnEditedLangFile() throws Exception {
        String out = run(new BufferedReader(new StringReader("Steve: /redeem NOPE\nredeemcode reload\nSteve: /redeem NOPE")) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                // Edits lang.yml after the plug-in wrote it at enable and just before the reload
                // line is returned, so only replies after the reload change.
                if ("redeemcode reload".equals(line)) {
                    Files.writeString(dataFile("lang.yml"), Files.readString(dataFile("lang.yml")).replace("That code does not exist.", "No such code."));
                }
                return line;
            }
        });
        assertShows(out, "[Steve] " + PREFIX + "§cThat code does not exist.\n[CONSOLE] " + PREFIX
                + "§aConfiguration and messages reloaded.\n[Steve] " + PREFIX + "§cNo such code.\n");
    }

    @Test
    void tabCompletesSubcommandsCodesModesAndPlayers() throws Exception {
        String out = run("redeemcode create WELCOME", "redeemcode create WINTER", "redeemcode create SPRING",
                "perm Steve redeemcode.code.welcome", "op Alex", "tab redeemcode ", "tab redeemcode de", "tab redeemcode info w",
                "tab redeemcode mode WELCOME r", "tab redeemcode reset S", "tab redeemcode reset Steve ",
                "Alex: tab /redeem W", "Steve: tab /redeem W", "Steve: tab /redeemcode ");
        // A trailing space leaves an empty last argument, which every candidate matches; Steve
        // lacks the redeemcode permission, so his last completion is empty.
        assertEquals(List.of("[addcmd, create, delcmd, delete, info, mode, reload, reset, uses]", "[delcmd, delete]",
                "[WELCOME, WINTER]", "[random]", "[Steve]", "[SPRING, WELCOME, WINTER]", "[WELCOME, WINTER]", "[]", "[]"),
                out.lines().filter(line -> line.startsWith("[tab] ")).map(line -> line.substring(6)).toList());
    }
}
