/* Stand-in for the Bukkit server API: a player clicks a slot of an open inventory. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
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

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }

    public int getRawSlot() { return rawSlot; }

    /** The slot index within the clicked inventory. */
    public int getSlot() { return getView().convertSlot(rawSlot); }

    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }

    public ItemStack getCursor() { return getView().getCursor(); }

    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : getView().getItem(rawSlot); }

    public void setCurrentItem(ItemStack item) { getView().setItem(rawSlot, item); }
}
