/* Stand-in for the Bukkit server API: an event about an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    protected InventoryEvent(InventoryView transaction) { this.transaction = transaction; }

    public InventoryView getView() { return transaction; }
}
