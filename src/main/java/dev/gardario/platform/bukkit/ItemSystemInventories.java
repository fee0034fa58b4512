/*
 * Finds the inventories an item cable system reaches and decides which of their slots may be taken
 * from or filled. collect scans the six neighbours of every cable block, or only the block itself
 * for a direct system. It keeps one Container per inventory and files both halves of a double
 * chest under the half that ItemCableService.POSITION_ORDER puts first. reloadRecipes builds a map
 * of cooking inputs per furnace type, which lets insertionSlots send furnace items to the input or
 * fuel slot. A container's ItemFlow limits a furnace to one slot role, and count totals a material
 * over the slots that role exposes.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.items.ItemFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;

final class ItemSystemInventories {
    /**
     * A reachable inventory with its block, the blocks it occupies (two for a double chest) and
     * its role; the short constructor sets the role to STORAGE.
     */
    record Container(Block block, Inventory inventory, List<Block> protectedBlocks, ItemFlow flow) {
        Container(Block block, Inventory inventory, List<Block> protectedBlocks) {
            this(block, inventory, protectedBlocks, ItemFlow.STORAGE);
        }

        /**
         * Records are immutable, so changing the flow builds a new Container that shares the other
         * components.
         */
        Container withFlow(ItemFlow value) {
            return new Container(block, inventory, protectedBlocks, value);
        }
    }

    private static final BlockFace[] FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
        BlockFace.WEST, BlockFace.UP, BlockFace.DOWN};
    private final Map<Material, List<RecipeChoice>> cooking = new HashMap<>();
    ItemSystemInventories() {
        reloadRecipes();
    }

    /**
     * Clearing first makes a reload replace the whole map, so recipes no longer registered drop
     * out.
     */
    void reloadRecipes() {
        cooking.clear();
        Bukkit.recipeIterator().forEachRemaining(recipe -> {
            // Only furnace, blasting and smoking recipes are kept; other CookingRecipe kinds, such
            // as campfire recipes, are skipped.
            if (!(recipe instanceof CookingRecipe<?> cooking) || !(recipe instanceof FurnaceRecipe
                || recipe instanceof BlastingRecipe || recipe instanceof SmokingRecipe)) return;
            // Each input choice is filed under the block type that cooks it, so insertionSlots can
            // look it up by a furnace block's type.
            Material station = recipe instanceof BlastingRecipe ? Material.BLAST_FURNACE
                : recipe instanceof SmokingRecipe ? Material.SMOKER : Material.FURNACE;
            this.cooking.computeIfAbsent(station, key -> new ArrayList<>())
                .add(cooking.getInputChoice());
        });
    }

    boolean hasPotentialContainer(World world, ItemCableService.LocalSystem system) {
        // A direct system checks only its own block; otherwise the neighbours of every block in
        // the set are checked.
        return system.direct()
            ? supported(world.getBlockAt(system.id().x(), system.id().y(), system.id().z()).getType())
            : hasPotentialContainer(world, system.blocks());
    }

    boolean hasPotentialContainer(World world, Set<BlockPos> system) {
        boolean found = false;
        for (BlockPos pos : system) for (BlockFace face : FACES) {
            int x = pos.x() + face.getModX(), y = pos.y() + face.getModY(), z = pos.z() + face.getModZ();
            // Neighbours above or below the world's build limits are skipped rather than read.
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
            // One neighbour in an unloaded chunk makes the result false even after a container was
            // found, so a partly loaded system never reports one.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
            if (supported(world.getBlockAt(x, y, z).getType())) found = true;
        }
        return found;
    }

    List<Container> collect(World world, ItemCableService.LocalSystem system) {
        return collect(world, system.blocks(), system.direct());
    }
    List<Container> collect(World world, Set<BlockPos> system) { return collect(world, system, false); }

    private List<Container> collect(World world, Set<BlockPos> system, boolean direct) {
        // Keying by ItemCableService.POSITION_ORDER gives a fixed output order and keeps one entry
        // for an inventory reached from several cables.
        Map<BlockPos, Container> result = new TreeMap<>(ItemCableService.POSITION_ORDER);
        for (BlockPos cable : system) {
            for (BlockFace face : direct ? new BlockFace[] {BlockFace.SELF} : FACES) {
                int x = cable.x() + face.getModX(), y = cable.y() + face.getModY(), z = cable.z() + face.getModZ();
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                // Any unloaded chunk makes the whole result empty instead of a partial list.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) return List.of();
                Block block = world.getBlockAt(x, y, z);
                Material type = block.getType();
                // A block counts only if its type is supported and its state is a Bukkit
                // container.
                if (!supported(type) || !(block.getState() instanceof org.bukkit.block.Container container)) continue;
                List<Block> protectedBlocks = new ArrayList<>();
                protectedBlocks.add(block);
                BlockPos id = new BlockPos(x, y, z);
                if (container instanceof Chest) {
                    org.bukkit.block.data.type.Chest data = (org.bukkit.block.data.type.Chest) block.getBlockData();
                    if (data.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
                        BlockFace side = switch (data.getFacing()) {
                            case NORTH -> BlockFace.EAST; case EAST -> BlockFace.SOUTH;
                            case SOUTH -> BlockFace.WEST; default -> BlockFace.NORTH;
                        };
                        if (data.getType() == org.bukkit.block.data.type.Chest.Type.RIGHT) side = side.getOppositeFace();
                        int halfX = x + side.getModX(), halfZ = z + side.getModZ();
                        if (!world.isChunkLoaded(halfX >> 4, halfZ >> 4)) return List.of();
                        Block half = world.getBlockAt(halfX, y, halfZ);
                        // If the partner block is not the same chest type, the whole collection is
                        // abandoned as empty.
                        if (half.getType() != type) return List.of();
                        protectedBlocks.add(half);
                        BlockPos halfId = new BlockPos(halfX, y, halfZ);
                        // The entry is keyed by whichever half POSITION_ORDER puts first, so
                        // reaching the chest through either half hits the same key.
                        if (ItemCableService.POSITION_ORDER.compare(halfId, id) < 0) id = halfId;
                    }
                }
                // putIfAbsent keeps the first Container found for a key, so its block is the half
                // that was reached first.
                result.putIfAbsent(id, new Container(block, container.getInventory(), List.copyOf(protectedBlocks)));
            }
        }
        return List.copyOf(result.values());
    }

    static boolean supported(Material material) {
        return material == Material.CHEST || material == Material.TRAPPED_CHEST
            || material == Material.BARREL || material == Material.HOPPER
            || material == Material.DROPPER || material == Material.DISPENSER
            || Tag.SHULKER_BOXES.isTagged(material) || material == Material.FURNACE
            || material == Material.BLAST_FURNACE || material == Material.SMOKER;
    }

    /**
     * Maps a furnace role to its slot: input 0, fuel 1, output 2; STORAGE maps to no slot.
     */
    private static int[] flowSlots(ItemFlow flow) {
        return switch (flow) {
            case INPUT -> new int[] {0}; case FUEL -> new int[] {1};
            case OUTPUT -> new int[] {2}; case STORAGE -> new int[0];
        };
    }

    int[] extractionSlots(Container container) {
        // Input and fuel roles give nothing. Any other furnace gives only its output slot 2, and a
        // non-furnace inventory gives every slot.
        if (container.flow() == ItemFlow.INPUT || container.flow() == ItemFlow.FUEL) return new int[0];
        if (container.inventory() instanceof FurnaceInventory) return new int[] {2};
        return IntStream.range(0, container.inventory().getSize()).toArray();
    }

    int[] insertionSlots(Container container, ItemStack item) {
        if (!(container.inventory() instanceof FurnaceInventory)) {
            return IntStream.range(0, container.inventory().getSize()).toArray();
        }
        // Tests the item against every cooking input registered for this furnace block type; a
        // type with no recipes yields false.
        boolean smelting = cooking.getOrDefault(container.block().getType(), List.of())
            .stream().anyMatch(choice -> choice.test(item));
        // An OUTPUT furnace accepts nothing, and INPUT or FUEL accept only a fitting item in their
        // own slot. A STORAGE furnace tries input before fuel, so an item that is both smeltable
        // and fuel goes to slot 0.
        if (container.flow() == ItemFlow.OUTPUT) return new int[0];
        if (container.flow() == ItemFlow.INPUT) return smelting ? new int[] {0} : new int[0];
        if (container.flow() == ItemFlow.FUEL) return item.getType().isFuel() ? new int[] {1} : new int[0];
        if (smelting) return new int[] {0};
        if (item.getType().isFuel()) return new int[] {1};
        return new int[0];
    }

    int count(List<Container> systemContainers, Material material, boolean extraction) {
        int count = 0;
        for (Container container : systemContainers) {
            // When counting for extraction, slots come from extractionSlots. Otherwise a STORAGE
            // container counts every slot and a role container counts only its role's slot.
            int[] slots = extraction ? extractionSlots(container)
                : container.flow() == ItemFlow.STORAGE
                    ? IntStream.range(0, container.inventory().getSize()).toArray()
                    : flowSlots(container.flow());
            for (int slot : slots) {
                ItemStack item = container.inventory().getItem(slot);
                // Math.addExact throws ArithmeticException instead of wrapping once the total
                // passes Integer.MAX_VALUE.
                if (item != null && item.getType() == material) count = Math.addExact(count, item.getAmount());
            }
        }
        return count;
    }
}
