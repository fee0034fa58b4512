/* Stand-in for the Bukkit server: a player's 36 storage slots (0-8 the hotbar), armour and off hand. */
package stubserver;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StubPlayerInventory extends StubInventory implements PlayerInventory {
    private final StubPlayer player;
    /**
     * Nothing assigns held, so the main hand is always slot 0 in this stub, unlike Bukkit, where
     * it follows the hotbar slot the player has selected.
     */
    private int held;

    StubPlayerInventory(StubPlayer player) {
        super(41, 36, () -> player, "inventory");
        this.player = player;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    @Override
    public HumanEntity getHolder() { return player; }
}
