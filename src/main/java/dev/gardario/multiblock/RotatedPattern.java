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

/** 多ブロック定義: 同一パターンを4面対応で照合する。 */
public final class RotatedPattern {

    private final List<PatternBlock> blocks;

    public RotatedPattern(final List<PatternBlock> blocks) {
        // The copy is checked rather than the argument. An empty pattern would make findFacing
        // succeed everywhere, since allMatch on nothing is true.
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
        // One entry per pattern block, in pattern order, covering both matches and mismatches.
        final List<PatternMatch> matches = new ArrayList<>(blocks.size());
        for (final PatternBlock block : blocks) {
            final BlockPos position = facing.relative(anchor, block.forward(), block.right(), block.up());
            // A null kind would otherwise become a match whose actual is null.
            final BlockKind actual = Objects.requireNonNull(world.kindAt(position), "BlockView returned null");
            matches.add(new PatternMatch(facing, position, block.kind(), actual));
        }
        return List.copyOf(matches);
    }

    /** 全ブロック一致の最初の向き。無ければempty（部分一致を許さない）。 */
    public Optional<HorizontalFacing> findFacing(final BlockView world, final BlockPos anchor) {
        // Facings are tried in enum order. A symmetric structure therefore reports the first
        // facing that fits.
        for (final HorizontalFacing facing : HorizontalFacing.values()) {
            if (check(world, anchor, facing).stream().allMatch(PatternMatch::valid)) {
                return Optional.of(facing);
            }
        }
        return Optional.empty();
    }

    /** 不一致ブロックが最も少ない向きの照合結果を返す。 */
    public List<PatternMatch> closest(final BlockView world, final BlockPos anchor) {
        // Because bestUnmatched starts at Long.MAX_VALUE, the first facing always replaces this.
        // The strict comparison keeps the earlier facing on ties.
        List<PatternMatch> best = List.of();
        long bestUnmatched = Long.MAX_VALUE;
        for (final HorizontalFacing facing : HorizontalFacing.values()) {
            final List<PatternMatch> checked = check(world, anchor, facing);
            final long unmatched = checked.stream().filter(m -> !m.valid()).count();
            if (unmatched < bestUnmatched) {
                best = checked;
                bestUnmatched = unmatched;
            }
        }
        return best;
    }

    /** このブロック位置をパターンに含み得る全anchor候補（4向き）。 */
    public Set<BlockPos> candidateAnchors(final BlockPos block) {
        Objects.requireNonNull(block);
        final Set<BlockPos> anchors = new LinkedHashSet<>();
        for (final HorizontalFacing facing : HorizontalFacing.values()) {
            for (final PatternBlock pattern : blocks) {
                // Each offset is rotated about the origin and then subtracted, giving anchor =
                // block - rotated offset for every facing and pattern cell.
                final BlockPos offset = facing.relative(new BlockPos(0, 0, 0),
                        pattern.forward(), pattern.right(), pattern.up());
                anchors.add(block.add(-offset.x(), -offset.y(), -offset.z()));
            }
        }
        // Duplicates from different facings collapse here. The result is unmodifiable and its
        // iteration order is unspecified.
        return Set.copyOf(anchors);
    }

    public List<BlockPos> positions(final BlockPos anchor, final HorizontalFacing facing) {
        Objects.requireNonNull(anchor);
        Objects.requireNonNull(facing);
        // Positions follow pattern order and form an unmodifiable list.
        return blocks.stream()
                .map(block -> facing.relative(anchor, block.forward(), block.right(), block.up()))
                .toList();
    }
}
