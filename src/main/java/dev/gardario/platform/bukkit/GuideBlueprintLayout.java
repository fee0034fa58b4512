/*
 * Turns a multiblock pattern into text layers of icon tokens, seen with the lever at the front,
 * and writes them into guide pages. normalized rotates each block's forward and right offsets so
 * every pattern faces the same way, then builds one layer per height from lowest to highest. Each
 * layer has rows from rear to front and columns laid out symmetrically around zero. append adds
 * orientation notes and places layers side by side in pairs when two panels fit GuidePages.WIDTH.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockKind;
import dev.gardario.multiblock.PatternBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GuideBlueprintLayout {
    private static final String PANEL_GAP = " ";

    record Layer(int height, List<String> rows) {
        Layer { rows = List.copyOf(rows); }
    }

    private record Cell(int rear, int right, int height) {}

    static List<Layer> normalized(List<PatternBlock> blocks) {
        // A pattern with no lever throws NoSuchElementException.
        PatternBlock lever = blocks.stream()
            .filter(block -> block.kind() == BlockKind.LEVER)
            .findFirst().orElseThrow();
        // The lever must sit exactly one step ahead, behind, left or right of the origin, at any
        // height.
        if (Math.abs(lever.forward()) + Math.abs(lever.right()) != 1) {
            throw new IllegalArgumentException("Guide requires a front lever");
        }
        // The rotation always maps the lever to rear -1 and right 0. For a lever at forward 1:
        // rearX = -1 and rightZ = -1, so a block at forward 2 lands at rear -2, in front of the
        // lever's row.
        int rearX = -lever.forward();
        int rearZ = -lever.right();
        int rightX = lever.right();
        int rightZ = -lever.forward();
        Map<Cell, BlockKind> cells = new HashMap<>();
        // The bounds start at zero, so the origin row, column and height always appear in the
        // output.
        int maxRear = 0;
        int minRear = 0;
        int maxRight = 0;
        int topHeight = 0;
        int bottomHeight = 0;
        for (PatternBlock block : blocks) {
            int rear = block.forward() * rearX + block.right() * rearZ;
            int right = block.forward() * rightX + block.right() * rightZ;
            // Two blocks that land on the same rotated cell are rejected rather than overwritten.
            if (cells.put(new Cell(rear, right, block.up()), block.kind()) != null) {
                throw new IllegalArgumentException("Duplicate guide cell");
            }
            maxRear = Math.max(maxRear, rear);
            minRear = Math.min(minRear, rear);
            // The absolute value keeps the columns symmetric, giving 2 * maxRight + 1 columns per
            // row.
            maxRight = Math.max(maxRight, Math.abs(right));
            topHeight = Math.max(topHeight, block.up());
            bottomHeight = Math.min(bottomHeight, block.up());
        }

        List<Layer> layers = new ArrayList<>();
        for (int height = bottomHeight; height <= topHeight; height++) {
            List<String> rows = new ArrayList<>();
            // Rows run from the highest rear value down, so the lever row at rear -1 and anything
            // in front of it come last.
            for (int rear = maxRear; rear >= minRear; rear--) {
                StringBuilder row = new StringBuilder();
                for (int right = -maxRight; right <= maxRight; right++) {
                    BlockKind kind = cells.get(new Cell(rear, right, height));
                    row.append(kind == null ? GuideIcon.EMPTY
                        : GuideIcon.forBlock(kind).token());
                }
                rows.add(row.toString());
            }
            layers.add(new Layer(height, rows));
        }
        return List.copyOf(layers);
    }

    static void append(GuidePages pages, List<PatternBlock> blocks) {
        List<Layer> layers = normalized(blocks);
        List<String> notes = new ArrayList<>();
        if (blocks.stream().anyMatch(block -> block.kind() == BlockKind.UP_AMETHYST_CLUSTER)) {
            notes.add("Crystal faces UP.");
        }
        if (blocks.stream().anyMatch(block -> block.kind() == BlockKind.UP_PISTON)) {
            notes.add("Pistons face UP.");
        }
        if (blocks.stream().anyMatch(block -> block.kind() == BlockKind.LIGHTNING_ROD)) {
            notes.add("Rods face outward.");
        }
        // The width of the first row of the first layer stands for the width of every panel.
        int layerWidth = GuidePages.width(layers.getFirst().rows().getFirst());
        int labelWidth = layers.stream()
            .mapToInt(layer -> GuidePages.width("Layer " + layer.height()))
            .max().orElseThrow();
        // Rounded up to a multiple of 4, so 13 becomes 16.
        int panelWidth = ((Math.max(layerWidth, labelWidth) + 3) / 4) * 4;
        boolean twoColumns = panelWidth * 2
            + GuidePages.width(PANEL_GAP) <= GuidePages.WIDTH;

        for (int index = 0; index < layers.size(); index += twoColumns ? 2 : 1) {
            Layer left = layers.get(index);
            Layer right = twoColumns && index + 1 < layers.size()
                ? layers.get(index + 1) : null;
            List<String> lines = new ArrayList<>();
            // Notes appear only once, above the first block of layers.
            if (index == 0) lines.addAll(notes);
            lines.add("Layer " + left.height() + (right == null ? ""
                : padding("Layer " + left.height(), panelWidth)
                + PANEL_GAP + "Layer " + right.height()));
            for (int row = 0; row < left.rows().size(); row++) {
                String leftRow = left.rows().get(row);
                lines.add(leftRow + (right == null ? ""
                    : padding(leftRow, panelWidth) + PANEL_GAP
                    + right.rows().get(row)));
            }
            lines.add("");
            pages.block(lines);
        }
    }

    private static String padding(String text, int width) {
        // One space per 4 width units still needed, rounded up; with a panel width of 16 and text
        // of width 9, this gives (16 - 9 + 3) / 4 = 2 spaces.
        return " ".repeat((width - GuidePages.width(text) + 3) / 4);
    }

    private GuideBlueprintLayout() {}
}
