// Stand-in for the game server's API, not the real one: a player with a name, UUID, op flag, granted
// permissions, an inventory of 36 slots, the item on the cursor and the inventory view open.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender, InventoryHolder {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions = new HashSet<>();
    private final Inventory inventory;
    private boolean op;
    private InventoryView openView;
    private ItemStack cursor;

    public Player(Server server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.inventory = new Inventory(this, 36, name);
    }

    @Override public String getName() { return name; }

    public UUID getUniqueId() { return uniqueId; }

    public boolean isOp() { return op; }

    public void setOp(boolean value) { op = value; }

    public void addPermission(String node) { permissions.add(node); }

    /**
     * Op grants every node here; in Bukkit op grants only nodes whose default is op, not those
     * defaulting to false.
     */
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node); }

    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override public Inventory getInventory() { return inventory; }

    public Location getLocation() { return new Location(); }

    public void playSound(Location location, Sound sound, float volume, float pitch) { server.print("[" + name + "] hears " + sound); }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item; }

    /** The view open now, or null. */
    public InventoryView getOpenInventory() { return openView; }

    /** Closes what is open, then opens the inventory and prints it. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        server.print("[" + name + "] opens \"" + top.getTitle() + "\" (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) server.print("  " + i + ": " + top.getItem(i));
        return openView;
    }

    /** Fires InventoryCloseEvent for the open view; the item on the cursor goes back to the inventory. */
    public void closeInventory() {
        if (openView == null) return;
        InventoryView closing = openView;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        server.print("[" + name + "] closes \"" + closing.getTitle() + "\"");
        // With a full inventory the cursor item is lost here; the real server drops it on the
        // ground.
        if (cursor != null && inventory.firstEmpty() >= 0) inventory.setItem(inventory.firstEmpty(), cursor);
        cursor = null;
    }
}
