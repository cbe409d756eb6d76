// Stand-in for the game server's API, not the real one: a task for the server's scheduler.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Scheduling one task twice is not refused here; Bukkit throws IllegalStateException.
 */
public abstract class BukkitRunnable implements Runnable {

    /** Runs this task after the given number of ticks. */
    public void runTaskLater(Plugin plugin, long delay) { Bukkit.getServer().schedule(this, delay); }
}
