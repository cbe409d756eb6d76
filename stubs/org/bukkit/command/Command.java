// Stand-in for the game server's API, not the real one: a command, with the permissions it asks of
// its sender (a ";" list, any one of which will do).
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;

public abstract class Command {

    private final String name;
    private String permission;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender holds one of the command's permissions. */
    public boolean testPermissionSilent(CommandSender target) {
        // An empty permission is not taken as none here, unlike Bukkit.
        return permission == null || Arrays.stream(permission.split(";")).anyMatch(target::hasPermission);
    }

    /** Whether the sender may run this command; a sender who may not is told so. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage("You do not have permission to run this command.");
        return false;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
