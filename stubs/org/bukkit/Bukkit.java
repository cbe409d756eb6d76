// Stand-in for the game server's API, not the real one: the static entry point, handing on to the
// running stand-in Server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;

public final class Bukkit {

    private static final ItemFactory ITEM_FACTORY = new ItemFactory();
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static void setServer(Server running) { server = running; }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static ItemFactory getItemFactory() { return ITEM_FACTORY; }
}
