/* Stand-in for the Bukkit server: the inventories a player has open, numbered as raw slots. */
package stubserver;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots count the top inventory first, then the player's main inventory (slots 9-35) and
 * last the hotbar (slots 0-8), as on a server.
 */
public final class StubView implements InventoryView {
    private final Inventory top;
    private final StubPlayer player;
    private final String title;

    StubView(Inventory top, StubPlayer player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return player.getInventory(); }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public String getTitle() { return title; }

    @Override
    public ItemStack getCursor() { return player.getItemOnCursor(); }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    public int countSlots() { return top.getSize() + 36; }
}
