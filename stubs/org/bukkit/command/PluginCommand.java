// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in and the stand-in server use.
package org.bukkit.command;

import java.util.List;

/** A command of plugin.yml, with its usage and permission, run and completed as a server does. */
public class PluginCommand extends Command {

    private final String usage;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage, String permission) {
        this.usage = usage;
        this.permission = permission;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    private boolean permitted(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    public void execute(CommandSender sender, String label, String[] args) {
        if (!permitted(sender)) {
            sender.sendMessage("§cYou do not have permission to use this command.");
        } else if (!executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    /** The completer's suggestions, which may be null; none without the permission. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return permitted(sender) ? completer.onTabComplete(sender, this, alias, args) : List.of();
    }
}
