/*
 * Builds a battery gauge reading for each stored quarry whose anchor chunk is loaded, whose
 * structure still has a facing, and which has a machine snapshot; any other quarry is skipped. The
 * reading is placed at the structure's gauge block and faces the snapshot's rear.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.quarry.QuarryStructure;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

final class QuarryGaugeSource implements GlassGaugeService.Source {
    private final QuarryMachineService machines;

    QuarryGaugeSource(QuarryMachineService machines) { this.machines=machines; }

    @Override
    public List<GlassGaugeService.Reading> readings() {
        List<GlassGaugeService.Reading> result=new ArrayList<>();
        for(var stored:machines.locations()) {
            World world=Bukkit.getWorld(stored.worldId()); BlockPos anchor=stored.anchor();
            if(world==null||!world.isChunkLoaded(anchor.x()>>4,anchor.z()>>4)) continue;
            if(QuarryStructure.findFacing(new BukkitBlockView(world),anchor).isEmpty()) continue;
            var snapshot=machines.snapshot(world,anchor);
            if(snapshot==null) continue;
            BlockPos gauge=QuarryStructure.gauge(anchor);
            HorizontalFacing facing=snapshot.rear();
            // Energy is capped at 950 against a maximum of 950, so the gauge never reads above
            // full.
            result.add(new GlassGaugeService.Reading(stored.worldId(),anchor,gauge,"battery",facing,Math.min(snapshot.energy(),
                950),950,
                10,0D,0.86D,Material.PURPLE_STAINED_GLASS,Material.BLACK_STAINED_GLASS));
        }
        // Callers receive an unmodifiable list.
        return List.copyOf(result);
    }
}
