// Stand-in for the game server's API, not the real one: an open inventory above the player's own.
// Raw slots count the top inventory's slots first, then the player's 36.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final Player player;

    public InventoryView(Inventory top, Inventory bottom, Player player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }

    public Player getPlayer() { return player; }

    public String getTitle() { return top.getTitle(); }

    public int countSlots() { return top.getSize() + bottom.getSize(); }

    /**
     * A raw slot of -999 throws here; Bukkit returns null for it.
     */
    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : bottom.getItem(rawSlot - top.getSize());
    }

    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) top.setItem(rawSlot, item);
        else bottom.setItem(rawSlot - top.getSize(), item);
    }
}
