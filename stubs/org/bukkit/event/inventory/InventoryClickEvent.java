// Stand-in for the game server's API, not the real one: a click on one raw slot of a view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() { return rawSlot; }

    /**
     * A click outside the view (raw slot -999) throws here; Bukkit gives null.
     */
    public ItemStack getCurrentItem() { return getView().getItem(rawSlot); }
}
