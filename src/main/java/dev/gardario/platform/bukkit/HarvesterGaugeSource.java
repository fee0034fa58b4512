/*
 * Turns each harvester candidate into a glass gauge reading of its stored resonance. It skips a
 * candidate when its world or anchor chunk is not loaded, when no structure is found at the
 * anchor, or when its settings cannot be read. The result is an unmodifiable snapshot.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.harvester.HarvesterStructure;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

final class HarvesterGaugeSource implements GlassGaugeService.Source {
    /**
     * Caps energy at 950 for display, so any higher store shows as a full gauge of ten fill steps.
     */
    private static final int VISUAL_FULL_AT = 950;
    private static final int FILL_STEPS = 10;
    private final HarvesterMachineService machines;

    HarvesterGaugeSource(HarvesterMachineService machines) {
        this.machines = machines;
    }

    @Override
    public List<GlassGaugeService.Reading> readings() {
        List<GlassGaugeService.Reading> values = new ArrayList<>();
        for (HarvesterMachineService.FieldCandidate candidate : machines.fieldCandidates()) {
            World world = Bukkit.getWorld(candidate.worldId());
            BlockPos anchor = candidate.anchor();
            // >> 4 turns block coordinates into chunk coordinates, flooring for negatives (-1
            // gives chunk -1). The load check comes first, so the structure scan only runs in
            // loaded chunks.
            if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)
                    || HarvesterStructure.findFacing(new BukkitBlockView(world), anchor).isEmpty()) {
                continue;
            }
            HarvesterMachineService.SettingsSnapshot settings = machines.settingsSnapshot(world, anchor);
            if (settings == null) {
                continue;
            }
            values.add(new GlassGaugeService.Reading(candidate.worldId(), anchor,
                    HarvesterStructure.gaugePosition(anchor), "resonance", settings.front(),
                    Math.min(settings.energy(), VISUAL_FULL_AT), VISUAL_FULL_AT, FILL_STEPS,
                    0.0, 0.86, Material.PURPLE_STAINED_GLASS, Material.BLACK_STAINED_GLASS));
        }
        return List.copyOf(values);
    }
}
