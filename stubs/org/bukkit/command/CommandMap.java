// Stand-in for the game server's API, not the real one: the server's commands by label, each under
// its name and under "<plug-in>:<name>".
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

public class CommandMap {

    private final Map<String, Command> knownCommands = new HashMap<>();

    public void register(String fallbackPrefix, Command command) {
        // Overwrites a taken label; Bukkit keeps its first owner.
        knownCommands.put(command.getName(), command);
        knownCommands.put(fallbackPrefix + ":" + command.getName(), command);
    }

    public Command getCommand(String name) { return knownCommands.get(name); }

    public Map<String, Command> getKnownCommands() { return knownCommands; }
}
