/* Stand-in for the Bukkit server: an inventory of item slots. */
package stubserver;

import java.util.HashMap;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.block.data.Lightable;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StubInventory implements Inventory {
    private final ItemStack[] slots;
    private final int storageSize;
    private final Supplier<InventoryHolder> holder;
    private final String title;

    public StubInventory(int size, InventoryHolder holder, String title) { this(size, size, () -> holder, title); }

    StubInventory(int size, int storageSize, Supplier<InventoryHolder> holder, String title) {
        this.slots = new ItemStack[size];
        this.storageSize = storageSize;
        this.holder = holder;
        this.title = title;
    }

    /** Both halves of a double chest as one inventory; writes go to the halves. */
    static StubInventory combined(StubInventory first, StubInventory second, InventoryHolder holder) {
        return new StubInventory(0, 0, () -> holder, first.title) {
            @Override
            public int getSize() { return first.getSize() + second.getSize(); }

            @Override
            public ItemStack getItem(int index) {
                return index < first.getSize() ? first.getItem(index) : second.getItem(index - first.getSize());
            }

            @Override
            public void setItem(int index, ItemStack item) {
                if (index < first.getSize()) first.setItem(index, item);
                else second.setItem(index - first.getSize(), item);
            }

            @Override
            int storageSize() { return getSize(); }
        };
    }

    static FurnaceInventory furnace(Supplier<InventoryHolder> holder, String title) { return new Furnace(holder, title); }

    int storageSize() { return storageSize; }

    public String getTitle() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public int getMaxStackSize() { return 99; }

    /** The live stack in the slot, or null when empty. */
    @Override
    public ItemStack getItem(int index) {
        if (slots[index] != null && (slots[index].getAmount() <= 0 || slots[index].getType().isAir())) slots[index] = null;
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("ItemStack cannot be null");
            int left = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack there = getItem(slot);
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(left, max - there.getAmount());
                    ItemStack grown = there.clone();
                    grown.setAmount(there.getAmount() + moved);
                    setItem(slot, grown);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, max));
                    setItem(slot, placed);
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) contents[i] = getItem(i) == null ? null : getItem(i).clone();
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int i = 0; i < contents.length; i++) contents[i] = getItem(i) == null ? null : getItem(i).clone();
        return contents;
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size; expected " + storageSize() + " or less");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public void clear() { for (int i = 0; i < getSize(); i++) setItem(i, null); }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getSize(); i++) if (getItem(i) != null) return false;
        return true;
    }

    @Override
    public InventoryHolder getHolder() { return holder.get(); }

    /** The contents as {@code slot: item*amount} text, empty slots left out. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getSize(); i++) {
            ItemStack item = getItem(i);
            if (item == null) continue;
            if (!text.isEmpty()) text.append(", ");
            text.append(i).append(": ").append(Items.format(item));
        }
        return text.isEmpty() ? "(empty)" : text.toString();
    }

    @Override
    public String toString() { return "Inventory[" + getSize() + ": " + describe() + "]"; }

    /** A furnace's input, fuel and result slots; a placed furnace cooks as ticks pass. */
    static final class Furnace extends StubInventory implements FurnaceInventory {
        private int burn, cook;

        Furnace(Supplier<InventoryHolder> holder, String title) { super(3, 3, holder, title); }

        /** One tick of vanilla cooking: burns fuel while there is something to cook, then moves the result. */
        void tick(StubWorld world, int x, int y, int z) {
            Material station = world.data(x, y, z).getMaterial();
            ItemStack input = getItem(0), fuel = getItem(1), result = getItem(2);
            CookingRecipe<?> recipe = input == null ? null : world.server.cooking(station, input);
            ItemStack output = recipe == null ? null : recipe.getResult();
            boolean fits = output != null && (result == null || result.isSimilar(output)
                    && result.getAmount() + output.getAmount() <= result.getMaxStackSize());
            boolean wasBurning = burn > 0;
            if (burn > 0) burn--;
            if (burn == 0 && fits && fuel != null && fuelTicks(fuel.getType()) > 0) {
                burn = fuelTicks(fuel.getType()) / (station == Material.FURNACE ? 1 : 2);
                setItem(1, fuel.getType() == Material.LAVA_BUCKET ? new ItemStack(Material.BUCKET)
                        : fuel.getAmount() > 1 ? withAmount(fuel, fuel.getAmount() - 1) : null);
            }
            if (burn > 0 && fits) {
                if (++cook >= recipe.getCookingTime()) {
                    cook = 0;
                    setItem(0, input.getAmount() > 1 ? withAmount(input, input.getAmount() - 1) : null);
                    setItem(2, result == null ? output : withAmount(result, result.getAmount() + output.getAmount()));
                }
            } else {
                cook = fits ? Math.max(0, cook - 2) : 0;
            }
            if (wasBurning != burn > 0 && world.data(x, y, z) instanceof Lightable lit) {
                Lightable changed = (Lightable) lit.clone();
                changed.setLit(burn > 0);
                world.put(x, y, z, changed, true);
            }
        }

        private static ItemStack withAmount(ItemStack stack, int amount) {
            ItemStack copy = stack.clone();
            copy.setAmount(amount);
            return copy;
        }

        /** How long a fuel burns in a furnace, in ticks; 0 for what does not burn. */
        static int fuelTicks(Material type) {
            if (!type.isFuel()) return 0;
            String name = type.name();
            return switch (type) {
                case COAL, CHARCOAL -> 1600;
                case BLAZE_ROD -> 2400;
                case LAVA_BUCKET -> 20000;
                case DRIED_KELP_BLOCK -> 4001;
                case BAMBOO -> 50;
                case STICK -> 100;
                // Any fuel not listed here burns for 300 ticks, or 100 for saplings and 200 for
                // names starting with WOODEN_. Vanilla gives many fuels their own times, so for
                // example a coal block burns for 300 ticks here but for 16000 in vanilla.
                default -> name.endsWith("_SAPLING") ? 100 : name.startsWith("WOODEN_") ? 200 : 300;
            };
        }
    }
}
