/*
 * Builds menu content and glass gauge readings for the pump and the blast furnace from their
 * service snapshots. pump and furnace turn one machine's snapshot into a View: a top-bar snapshot
 * with machine info, lever state and resonance, plus explanatory items at slots 9, 17 and 18. Both
 * return null when the service has no snapshot for that anchor. pumpGauges and furnaceGauges go
 * through every location a service knows, skip those whose world is not loaded or whose structure
 * can no longer be found, and collect one gauge reading for each remaining machine with a
 * snapshot.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.furnace.BlastFurnaceRules;
import dev.gardario.furnace.BlastFurnaceStructure;
import dev.gardario.pump.PumpStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

final class ProcessingMachinePresentation {
    private ProcessingMachinePresentation() {
    }

    static InventoryMachineStatusPresenter.View pump(
            PumpMachineService service,
            World world,
            BlockPos anchor) {
        PumpMachineService.Snapshot snapshot = service.snapshot(world, anchor);
        // No snapshot means nothing to show, so the caller gets null instead of an empty view.
        if (snapshot == null) {
            return null;
        }
        // Radius to side length: radius 3 gives 3 * 2 + 1 = 7, shown as "7x7".
        int side = snapshot.radius() * 2 + 1;
        // Map.of rejects duplicate keys, so each slot is listed only once; its texts are fixed
        // descriptions and only the area size is taken from the snapshot.
        Map<Integer, ItemStack> display = Map.of(
                9, MachineMenuTopBar.item(Material.BUCKET,
                        ChatColor.AQUA + "Fluid extraction",
                        ChatColor.GRAY + "Empty buckets go in the left chest.",
                        ChatColor.GRAY + "Water/lava source blocks become filled buckets.",
                        ChatColor.GRAY + "5 resonance per bucket; 2 seconds per operation."),
                17, MachineMenuTopBar.item(Material.LIME_STAINED_GLASS,
                        ChatColor.GREEN + "Rear area: " + side + "x" + side,
                        ChatColor.GRAY + "Outline at controller height; extracts one block below.",
                        ChatColor.GRAY + "Starts three blocks behind; redstone expands it."),
                18, MachineMenuTopBar.item(Material.BOOK,
                        ChatColor.AQUA + "How to use",
                        ChatColor.GRAY + "Filled buckets go to the right barrel.",
                        ChatColor.GRAY + "Flowing fluid and waterlogged blocks are skipped.",
                        ChatColor.GRAY + "Renewable water can refill naturally."));
        // The resonance figure is shown against the capacity of 1000 fixed in top.
        return new InventoryMachineStatusPresenter.View(top(
                "Pump", snapshot.status().toString(), snapshot.owner(),
                snapshot.control(), snapshot.energy(),
                "Fuel or either rear amethyst cable column."), display);
    }

    static InventoryMachineStatusPresenter.View furnace(
            BlastFurnaceMachineService service,
            World world,
            BlockPos anchor) {
        BlastFurnaceMachineService.Snapshot snapshot = service.snapshot(world, anchor);
        if (snapshot == null) {
            return null;
        }
        // The bar is drawn against BlastFurnaceRules.COOK_TICKS, and durabilityBar clamps progress
        // into that range; the "/200 ticks" text is written separately and does not read that
        // constant.
        Map<Integer, ItemStack> display = Map.of(
                9, MachineMenuTopBar.durabilityBar(MachineMenuTopBar.item(
                        Material.BLAZE_POWDER,
                        ChatColor.GOLD + "Cooking: " + snapshot.progress() + "/200 ticks",
                        ChatColor.GRAY + "10 seconds per input; 10 resonance on completion.",
                        ChatColor.GRAY + (snapshot.recipe().isEmpty() ? "No recipe selected." : snapshot.recipe())),
                        snapshot.progress(),
                        BlastFurnaceRules.COOK_TICKS),
                17, MachineMenuTopBar.item(Material.RAW_IRON,
                        ChatColor.GREEN + "Metal yield: x2",
                        ChatColor.GRAY + "Raw iron/copper/gold and their ore blocks.",
                        ChatColor.GRAY + "Includes deepslate ores and nether gold ore.",
                        ChatColor.GRAY + "Other furnace recipes keep their normal output."),
                18, MachineMenuTopBar.item(Material.BOOK,
                        ChatColor.AQUA + "How to use",
                        ChatColor.GRAY + "Inputs in the left chest; results in the right barrel.",
                        ChatColor.GRAY + "Last chest slot: fuel. Other slots: smelting input.",
                        ChatColor.GRAY + "Generator power gives twice the fuel efficiency."));
        // Same top-bar layout as the pump, with a different power hint.
        return new InventoryMachineStatusPresenter.View(top(
                "Blast Furnace", snapshot.status().toString(), snapshot.owner(),
                snapshot.control(), snapshot.energy(),
                "Fuel in the last chest slot, or either rear energy column."), display);
    }

    /**
     * Same shape as MachineMenuTopBar.lever, but the resonance capacity is fixed at 1000 here for
     * both machines.
     */
    private static MachineMenuTopBar.Snapshot top(
            String type,
            String state,
            UUID owner,
            ControlState control,
            int energy,
            String hint) {
        return new MachineMenuTopBar.Snapshot(
                new MachineMenuTopBar.MachineInfo(Material.AMETHYST_BLOCK, type, state, owner),
                new MachineMenuTopBar.ControlInfo(
                        Material.LEVER, Material.REDSTONE_TORCH, "State", control,
                        "Flip the front wall lever."),
                new MachineMenuTopBar.ResonanceInfo(energy, 1000, hint));
    }

    static List<GlassGaugeService.Reading> pumpGauges(PumpMachineService service) {
        List<GlassGaugeService.Reading> readings = new ArrayList<>();
        for (PumpMachineService.Location location : service.locations()) {
            // Bukkit.getWorld gives null for a world that is not loaded; an empty findFacing means
            // the multiblock is no longer intact. Either way no reading is made for that location
            // on this pass.
            World world = Bukkit.getWorld(location.worldId());
            if (world == null
                    || PumpStructure.findFacing(new BukkitBlockView(world), location.anchor()).isEmpty()) {
                continue;
            }
            PumpMachineService.Snapshot snapshot = service.snapshot(world, location.anchor());
            if (snapshot != null) {
                // The pump gauge is scaled to 950 and stored energy is clamped to it, e.g. 1000
                // stored reads as a full 950/950.
                readings.add(gauge(location.worldId(), location.anchor(),
                        PumpStructure.gauge(location.anchor()), snapshot.rear(),
                        Math.min(snapshot.energy(), 950), 950, "power"));
            }
        }
        // The readings list is returned as an immutable copy.
        return List.copyOf(readings);
    }

    static List<GlassGaugeService.Reading> furnaceGauges(BlastFurnaceMachineService service) {
        List<GlassGaugeService.Reading> readings = new ArrayList<>();
        for (BlastFurnaceMachineService.Location location : service.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null
                    || BlastFurnaceStructure.findFacing(new BukkitBlockView(world), location.anchor()).isEmpty()) {
                continue;
            }
            BlastFurnaceMachineService.Snapshot snapshot =
                    service.snapshot(world, location.anchor());
            if (snapshot != null) {
                // The furnace gauge uses the rules' capacity directly, with no clamp applied here.
                readings.add(gauge(location.worldId(), location.anchor(),
                        BlastFurnaceStructure.gauge(location.anchor()), snapshot.rear(),
                        snapshot.energy(), BlastFurnaceRules.ENERGY_CAPACITY, "power"));
            }
        }
        return List.copyOf(readings);
    }

    /**
     * Shared by both gauge lists: world, anchor, gauge position, facing, value, capacity and label
     * vary per machine, while the remaining fields of the reading are the same for every machine.
     */
    private static GlassGaugeService.Reading gauge(
            UUID world,
            BlockPos anchor,
            BlockPos gauge,
            HorizontalFacing facing,
            int value,
            int capacity,
            String label) {
        // The gauge position comes from each structure's own gauge method, while facing comes from
        // the snapshot's rear direction.
        return new GlassGaugeService.Reading(
                world,
                anchor,
                gauge,
                label,
                facing,
                value,
                capacity,
                20,
                0.0,
                0.86,
                Material.PURPLE_STAINED_GLASS,
                Material.BLACK_STAINED_GLASS);
    }
}
