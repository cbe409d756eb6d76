// Stand-in for the game server's API, not the real one: a view that is closing.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {

    public InventoryCloseEvent(InventoryView view) { super(view); }

    public Player getPlayer() { return getView().getPlayer(); }
}
