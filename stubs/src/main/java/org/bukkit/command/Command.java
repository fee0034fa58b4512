/* Stand-in for the Bukkit server API: a named command. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String usage = "";

    protected Command(String name) { this.name = name; }

    /** Completes the last argument with the names of online players, as Bukkit does by default. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0 || Bukkit.getServer() == null) return List.of();
        String last = args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(last)) names.add(player.getName());
        }
        return names;
    }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
