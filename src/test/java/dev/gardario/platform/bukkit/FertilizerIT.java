/*
 * Builds a fertilizer at ANCHOR facing south, plants wheat in its rear field, loads the input
 * chest and flips the lever. It then checks crop ages, chest contents and the status lines that
 * /arw inspect prints. One coal shows as 150 resonance and each growth stage spends one of it,
 * while each bone meal grants ten uses. flip toggles the lever, so an odd number of flips leaves
 * it ON.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerStructure;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class FertilizerIT extends PluginHarness {
    /** Faces south, lever towards the player at spawn; its field lies behind the lever, to the north. */
    private static final BlockPos ANCHOR = new BlockPos(0, 64, 4);
    private static final HorizontalFacing FACING = HorizontalFacing.SOUTH;
    private static final BlockPos CHEST = FertilizerStructure.input(ANCHOR, FACING);
    private static final BlockPos LEVER = ANCHOR.add(0, 0, -1);
    /** The middle of the 7x7 field three to nine blocks behind the lever, and its near left corner. */
    private static final BlockPos CROP = new BlockPos(0, 64, -2);
    private static final BlockPos SECOND = new BlockPos(-3, 64, 1);

    @Test
    void boneMealUseGrowsTheCropInItsRearFieldOneStage() {
        start();
        build(FertilizerStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        plant(CROP);
        chest().addItem(item("bone_meal", 1), item("coal", 1));
        flip(LEVER);
        // Within 10 ticks both items are taken and one stage grows, leaving 150 - 1 = 149
        // resonance and 9 of 10 uses.
        server.tick(10);
        assertEquals("minecraft:wheat[age=1]", block(CROP));
        assertEquals("[]", contents());
        assertEquals(List.of("Fertilizer: GROWING | owner " + player.getUniqueId(),
                "Resonance: 149/1000 | bone meal uses left: 9/10 | lever: ON"), inspect().subList(0, 2));
    }

    @Test
    void eachBoneMealGivesTenUsesAndRipeCropsTakeNone() {
        start();
        build(FertilizerStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        plant(CROP);
        plant(SECOND);
        chest().addItem(item("bone_meal", 2), item("coal", 1));
        flip(LEVER);
        server.tick(100);
        // Ten stages in 100 ticks use up the first bone meal; the second is taken only when
        // another stage needs it. Three more stages bring both crops to age 7, where growth stops:
        // 14 stages in all, 20 - 14 = 6 uses and 150 - 14 = 136 resonance.
        assertEquals(10, age(CROP) + age(SECOND));
        assertEquals("[BONE_MEAL x 1]", contents());
        server.tick(10);
        assertEquals(11, age(CROP) + age(SECOND));
        assertEquals("[]", contents());
        server.tick(100);
        assertEquals(14, age(CROP) + age(SECOND));
        assertEquals("Resonance: 136/1000 | bone meal uses left: 6/10 | lever: ON", inspect().get(1));
    }

    @Test
    void growsNothingWithoutPowerWithTheLeverOffOrWithoutBoneMeal() {
        start();
        build(FertilizerStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        plant(CROP);
        chest().addItem(item("bone_meal", 1));
        // With bone meal but no coal, nothing is consumed.
        flip(LEVER);
        server.tick(30);
        assertEquals("[BONE_MEAL x 1]", contents());

        // The second flip turns the lever OFF, so the added coal stays in the chest.
        flip(LEVER);
        chest().addItem(item("coal", 1));
        server.tick(30);
        assertEquals("[BONE_MEAL x 1, COAL x 1]", contents());

        // Clearing slot 0 removes the bone meal; the third flip turns the lever ON, so the coal
        // alone is burnt for 150 resonance and no growth.
        chest().setItem(0, null);
        flip(LEVER);
        server.tick(30);
        assertEquals("[]", contents());
        assertEquals("minecraft:wheat[age=0]", block(CROP));
        assertEquals("Resonance: 150/1000 | bone meal uses left: 0/10 | lever: ON", inspect().get(1));
    }

    private void plant(BlockPos at) {
        world.setBlock(at.x(), at.y() - 1, at.z(), "farmland");
        world.setBlock(at.x(), at.y(), at.z(), "wheat[age=0]");
    }

    private Inventory chest() {
        return world.contents(CHEST.x(), CHEST.y(), CHEST.z());
    }

    /**
     * Lists filled slots as "TYPE x amount", e.g. "[BONE_MEAL x 1, COAL x 1]", or "[]" when the
     * chest is empty.
     */
    private String contents() {
        return Arrays.stream(chest().getContents()).filter(Objects::nonNull)
                .map(stack -> stack.getType() + " x " + stack.getAmount()).toList().toString();
    }

    private String block(BlockPos at) {
        return world.blockString(at.x(), at.y(), at.z());
    }

    private int age(BlockPos at) {
        String data = block(at);
        // Reads the digits between "age=" and the first ']', so "minecraft:wheat[age=3]" gives 3;
        // age must be the last state property.
        return Integer.parseInt(data.substring(data.indexOf("age=") + 4, data.indexOf(']')));
    }

    /** Looks at the glass on the anchor and runs /arw inspect. */
    private List<String> inspect() {
        player.clearMessages();
        player.lookAt(ANCHOR.x(), ANCHOR.y() + 1, ANCHOR.z());
        player.command("arw inspect");
        return player.messages();
    }
}
