// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in and the stand-in server use.
package org.bukkit;

import org.bukkit.command.CommandSender;

import standin.StandInServer;

public final class Bukkit {

    private Bukkit() {
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.dispatch(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return StandInServer.CONSOLE;
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return StandInServer.offlinePlayer(name);
    }
}
