/* Stand-in for the Bukkit server API: a player drags the cursor stack over slots. */
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final boolean right;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.right = right;
        this.addedItems = slots;
    }

    public Map<Integer, ItemStack> getNewItems() { return Collections.unmodifiableMap(addedItems); }

    public Set<Integer> getRawSlots() { return Collections.unmodifiableSet(addedItems.keySet()); }

    public ItemStack getCursor() { return newCursor; }

    public ItemStack getOldCursor() { return oldCursor.clone(); }

    public boolean isRightDrag() { return right; }
}
