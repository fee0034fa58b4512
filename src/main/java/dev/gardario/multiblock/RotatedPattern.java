/*
 * Stores an immutable list of anchor-relative blocks and maps them into world positions in any of
 * the four horizontal facings through HorizontalFacing.relative. check reads each block's actual
 * kind from a BlockView and yields one match per pattern block, in list order. findFacing and
 * closest run check for every facing, and candidateAnchors inverts the offsets to find anchors
 * that a changed block could belong to. Nothing changes after construction.
 */
package dev.gardario.multiblock;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.HorizontalFacing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** A multiblock definition: one pattern matched in all four facings. */
public final class RotatedPattern {

    private final List<PatternBlock> blocks;

    public RotatedPattern(final List<PatternBlock> blocks) {
        // Copying before the empty check means later edits to the caller's list have no effect;
        // List.copyOf also rejects null entries.
        this.blocks = List.copyOf(blocks);
        if (this.blocks.isEmpty()) {
            throw new IllegalArgumentException("pattern must contain blocks");
        }
    }

    public List<PatternBlock> blocks() {
        return blocks;
    }

    public List<PatternMatch> check(final BlockView world, final BlockPos anchor, final HorizontalFacing facing) {
        Objects.requireNonNull(world);
        Objects.requireNonNull(anchor);
        Objects.requireNonNull(facing);
        final List<PatternMatch> matches = new ArrayList<>(blocks.size());
        for (final PatternBlock block : blocks) {
            final BlockPos position = facing.relative(anchor, block.forward(), block.right(), block.up());
            // A null kind fails loudly instead of counting as a mismatch.
            final BlockKind actual = Objects.requireNonNull(world.kindAt(position), "BlockView returned null");
            matches.add(new PatternMatch(facing, position, block.kind(), actual));
        }
        return List.copyOf(matches);
    }

    /** The first facing in which every block matches, else empty (no partial match). */
    public Optional<HorizontalFacing> findFacing(final BlockView world, final BlockPos anchor) {
        // Facings are tried in enum declaration order, so when two facings both match, the earlier
        // constant wins.
        for (final HorizontalFacing facing : HorizontalFacing.values()) {
            if (check(world, anchor, facing).stream().allMatch(PatternMatch::valid)) {
                return Optional.of(facing);
            }
        }
        return Optional.empty();
    }

    /** Returns the check of the facing with the fewest mismatched blocks. */
    public List<PatternMatch> closest(final BlockView world, final BlockPos anchor) {
        List<PatternMatch> best = List.of();
        long bestUnmatched = Long.MAX_VALUE;
        for (final HorizontalFacing facing : HorizontalFacing.values()) {
            final List<PatternMatch> checked = check(world, anchor, facing);
            final long unmatched = checked.stream().filter(m -> !m.valid()).count();
            // Strict less-than keeps the earliest facing on ties; with 2, 0, 3 and 0 mismatches,
            // the second facing is returned.
            if (unmatched < bestUnmatched) {
                best = checked;
                bestUnmatched = unmatched;
            }
        }
        return best;
    }

    /** Every anchor (in all four facings) whose pattern could include this block position. */
    public Set<BlockPos> candidateAnchors(final BlockPos block) {
        Objects.requireNonNull(block);
        // The LinkedHashSet drops duplicates where different cells or facings give the same
        // anchor.
        final Set<BlockPos> anchors = new LinkedHashSet<>();
        for (final HorizontalFacing facing : HorizontalFacing.values()) {
            for (final PatternBlock cell : blocks) {
                // Offsetting from the origin gives this cell's world delta in this facing, and
                // subtracting it gives the anchor that would place the cell on the block: delta
                // (1, 0, -2) and block (10, 64, 10) give anchor (9, 64, 12).
                final BlockPos offset = facing.relative(new BlockPos(0, 0, 0),
                        cell.forward(), cell.right(), cell.up());
                anchors.add(block.add(-offset.x(), -offset.y(), -offset.z()));
            }
        }
        // Set.copyOf returns an unmodifiable set whose iteration order is unspecified.
        return Set.copyOf(anchors);
    }

    public List<BlockPos> positions(final BlockPos anchor, final HorizontalFacing facing) {
        Objects.requireNonNull(anchor);
        Objects.requireNonNull(facing);
        // Positions keep the order of blocks, so index i lines up with blocks().get(i).
        return blocks.stream()
                .map(block -> facing.relative(anchor, block.forward(), block.right(), block.up()))
                .toList();
    }
}
