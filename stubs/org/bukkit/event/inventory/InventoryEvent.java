// Stand-in for the game server's API, not the real one: an event on an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent {

    private final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
}
