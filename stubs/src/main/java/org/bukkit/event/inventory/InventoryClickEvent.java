/* Stand-in for the Bukkit server API: a player clicks a slot of an open inventory. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public ClickType getClick() { return click; }

    public boolean isShiftClick() { return click.isShiftClick(); }

    public int getRawSlot() { return rawSlot; }

    public ItemStack getCursor() { return getView().getCursor(); }
}
