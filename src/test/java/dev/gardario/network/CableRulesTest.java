/*
 * Checks cable links and amethyst graph joins against a map-backed CableView. Each test plants
 * ports with port(), then edits single blocks to make a link or join appear or vanish.
 * CableRules.findLink is asked from either end. CrystalGraph walks amethyst bases plus the links
 * it is handed, and checks each link against the view's current blocks.
 */
package dev.gardario.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CableRulesTest {
    /** Blocks not set are air. */
    private final Map<BlockPos, CableBlockKind> kinds = new HashMap<>();
    /**
     * Crystal facings by position; a position missing here has no facing, even if kinds marks it
     * CRYSTAL.
     */
    private final Map<BlockPos, BlockDirection> facings = new HashMap<>();
    /**
     * Both queries read the two maps, so a test changes the world by editing them between calls.
     */
    private final CableView view = new CableView() {
        @Override public CableBlockKind kindAt(BlockPos position) {
            return kinds.getOrDefault(position, CableBlockKind.AIR);
        }
        @Override public Optional<BlockDirection> crystalFacingAt(BlockPos position) {
            return Optional.ofNullable(facings.get(position));
        }
    };

    /**
     * Places an amethyst base and, one step along facing, a crystal facing that way, then returns
     * the port built from the base; base (0,64,0) facing EAST puts the crystal at (1,64,0).
     */
    private CrystalPort port(BlockPos base, BlockDirection facing) {
        kinds.put(base, CableBlockKind.AMETHYST);
        kinds.put(facing.step(base, 1), CableBlockKind.CRYSTAL);
        facings.put(facing.step(base, 1), facing);
        return new CrystalPort(base, facing);
    }

    @Test
    void linksAcrossAtMostSixteenAirBlocksToACrystalFacingBack() {
        for (BlockDirection facing : BlockDirection.values()) {
            kinds.clear();
            facings.clear();
            CrystalPort source = port(new BlockPos(0, 64, 0), facing);
            // Bases 19 apart put the crystals at steps 1 and 18, leaving 16 air blocks between
            // them, the longest gap that links.
            CrystalPort target = port(facing.step(source.base(), 19), facing.opposite());
            // The link lists the target port first, and the next line shows the search from the
            // target returns the same value, so the result does not depend on which end asks.
            assertEquals(Optional.of(new CrystalLink(target, source)), CableRules.findLink(view, source), facing.name());
            assertEquals(CableRules.findLink(view, source), CableRules.findLink(view, target));
        }
        kinds.clear();
        facings.clear();
        CrystalPort source = port(new BlockPos(0, 64, 0), BlockDirection.EAST);
        // A base at x=20 puts the far crystal at x=19, so the air runs from x=2 to x=18.
        port(new BlockPos(20, 64, 0), BlockDirection.WEST);
        assertTrue(CableRules.findLink(view, source).isEmpty(), "seventeen air blocks are too many");
    }

    @Test
    void refusesAFarCrystalFacingElsewhereABlockedGapOrAMissingBase() {
        CrystalPort source = port(new BlockPos(0, 64, 0), BlockDirection.NORTH);
        // Crystals at z=-1 and z=-5 leave three air blocks, z=-2 to -4, well within the limit.
        CrystalPort target = port(new BlockPos(0, 64, -6), BlockDirection.SOUTH);
        assertTrue(CableRules.findLink(view, source).isPresent());

        // Each change is undone after its assertion, so every later case fails for its own reason
        // alone.
        facings.put(target.crystal(), BlockDirection.NORTH);
        assertTrue(CableRules.findLink(view, source).isEmpty(), "far crystal faces away");
        facings.put(target.crystal(), BlockDirection.SOUTH);

        kinds.put(new BlockPos(0, 64, -3), CableBlockKind.UNLOADED);
        assertTrue(CableRules.findLink(view, source).isEmpty(), "unloaded block in the gap");
        kinds.remove(new BlockPos(0, 64, -3));

        kinds.put(target.base(), CableBlockKind.BLOCKED);
        assertTrue(CableRules.findLink(view, source).isEmpty(), "far crystal has no amethyst base");
        assertFalse(CableRules.validPort(view, target));
    }

    @Test
    void graphJoinsSolidAmethystOnEverySideAndOnlyCurrentLinksCrossAir() {
        CrystalPort source = port(new BlockPos(0, 64, 0), BlockDirection.EAST);
        CrystalPort target = port(new BlockPos(5, 64, 0), BlockDirection.WEST);
        kinds.put(new BlockPos(0, 65, 0), CableBlockKind.AMETHYST);
        kinds.put(new BlockPos(0, 66, 0), CableBlockKind.AMETHYST);
        kinds.put(new BlockPos(5, 64, 1), CableBlockKind.AMETHYST);
        kinds.put(new BlockPos(9, 64, 0), CableBlockKind.AMETHYST);
        CrystalLink link = CableRules.findLink(view, source).orElseThrow();

        Set<BlockPos> reached = CrystalGraph.reachable(view, List.of(link), new BlockPos(0, 66, 0));
        // Only amethyst is reached: the two blocks stacked on the source base, both bases through
        // the link, and the block beside the target base. The crystals are not members, and
        // (9,64,0), touching only air, is left out.
        assertEquals(Set.of(new BlockPos(0, 64, 0), new BlockPos(0, 65, 0), new BlockPos(0, 66, 0),
                new BlockPos(5, 64, 0), new BlockPos(5, 64, 1)), reached);
        assertTrue(CrystalGraph.connected(view, List.of(link), new BlockPos(0, 66, 0), new BlockPos(5, 64, 1)));

        // The stored link is unchanged and only the view loses the crystal, so connected has to
        // check the link against the view.
        kinds.put(target.crystal(), CableBlockKind.AIR);
        assertFalse(CrystalGraph.connected(view, List.of(link), new BlockPos(0, 66, 0), new BlockPos(5, 64, 1)),
                "a stored link whose crystal is gone no longer joins");
    }
}
