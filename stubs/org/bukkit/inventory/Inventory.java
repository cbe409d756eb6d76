// Stand-in for the game server's API, not the real one: a titled row of item slots with its holder.
package org.bukkit.inventory;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    /**
     * Any size is accepted here; Bukkit.createInventory requires a multiple of 9.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return items.length; }

    public String getTitle() { return title; }

    public ItemStack getItem(int index) { return items[index]; }

    /** Puts a copy of the item in the slot; null empties it. */
    public void setItem(int index, ItemStack item) { items[index] = item == null ? null : item.clone(); }

    /** The first empty slot, or -1. */
    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }
}
