// Stand-in for the game server's API, not the real one: a player's action in a view, which a
// listener may cancel.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent {

    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view) { super(view); }

    public Player getWhoClicked() { return getView().getPlayer(); }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
