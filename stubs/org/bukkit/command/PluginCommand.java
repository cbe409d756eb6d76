// Stand-in for the game server's API, not the real one: a command that a plug-in declares in its
// plugin.yml and handles with its executor and tab completer.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit returns true on denial and sends the usage when onCommand fails.
        if (!testPermission(sender) || executor == null) return false;
        return executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? Collections.emptyList() : result;
    }
}
