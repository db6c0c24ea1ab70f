// Stand-in for a Minecraft server, which no registry here serves: it loads the plug-in named by
// plugin.yml, enables it, and runs console lines from standard input until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    /** "[NAME: ][tab ][/]LINE": who types the line, whether it is completed, and the command line. */
    private static final Pattern INPUT = Pattern.compile("(?:(\\w+): )?(tab )?/?(.*)");
    private static final Map<String, PluginCommand> commands = new HashMap<>();
    private static final Map<String, User> players = new LinkedHashMap<>();
    private static PrintStream out = System.out;
    public static final CommandSender CONSOLE = new Sender("CONSOLE", true);

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        run(new File("."), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Runs the server in folder with the given console, and returns the plug-in once it is disabled. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin run(File folder, BufferedReader console, PrintStream output) throws Exception {
        out = output;
        commands.clear();
        players.clear();
        Map<String, Object> description = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, Map<String, String>>) description.get("commands")).forEach((command, options) ->
                commands.put(command, new PluginCommand(options.get("usage"), options.get("permission"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        // Prints the raw message with no level or time and without filling in log parameters,
        // unlike a real server.
        plugin.init(new File(folder, "plugins/" + name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + name + "] " + record.getMessage());
            }
        }, commands);
        plugin.onEnable();
        for (String line; (line = console.readLine()) != null && !line.equals("stop"); ) {
            Matcher input = INPUT.matcher(line);
            input.matches();
            CommandSender sender = input.group(1) == null ? CONSOLE : player(input.group(1));
            if (input.group(2) == null) dispatch(sender, input.group(3));
            else out.println("[tab] " + complete(sender, input.group(3)));
        }
        plugin.onDisable();
        return plugin;
    }

    /** Runs a command line for sender, as Bukkit.dispatchCommand does; false when no one handles it. */
    public static boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command != null) {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } else if (words[0].equals("op") && words.length == 2) {
            player(words[1]).op = true;
        } else if (words[0].equals("perm") && words.length == 3) {
            player(words[1]).permissions.add(words[2]);
        } else {
            // A real server answers an unknown command with an unknown-command message; this one
            // prints the line, which is how tests see the commands the plug-in ran.
            out.println("[server] ran: " + line);
            return false;
        }
        return true;
    }

    private static List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> completions = command.tabComplete(sender, words[0], args);
        // As on a real server, a completer that gives null is answered with the online players.
        return completions != null ? completions
                : StringUtil.copyPartialMatches(args[args.length - 1], players.keySet(), new ArrayList<>());
    }

    /** The online player of that name; one named for the first time joins. */
    private static User player(String name) {
        return players.computeIfAbsent(name, n -> new User(n, true));
    }

    public static OfflinePlayer offlinePlayer(String name) {
        return players.containsKey(name) ? players.get(name) : new User(name, false);
    }

    private static class Sender implements CommandSender {
        final String name;
        final Set<String> permissions = new HashSet<>();
        boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            // Ignores the permissions section of plugin.yml and its defaults, which a real server
            // applies: an op holds every node, anyone else only those granted by a perm line.
            return op || permissions.contains(node);
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private static final class User extends Sender implements Player {
        private final boolean joined;

        User(String name, boolean joined) {
            super(name, false);
            this.joined = joined;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean hasPlayedBefore() {
            return joined;
        }

        @Override
        public boolean isOnline() {
            return joined;
        }
    }
}
