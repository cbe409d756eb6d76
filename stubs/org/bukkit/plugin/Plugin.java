// Stand-in for the game server's API, not the real one: a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
