/*
 * Integration tests for the magma tower (TeslaStructure) and the lightning tower
 * (LightningStructure), each built at (4, 64, 4) facing north, most with coal in a chest put under
 * the anchor. Zombies are spawned at chosen positions, the lever is flipped and ticks are run. The
 * tests then read health, fire ticks, the lightning effect count, the fuel chest contents and /arw
 * inspect lines. magmaReport and fuelChest reuse the shared ANCHOR, so a test builds only one
 * tower.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.lightning.LightningStructure;
import dev.gardario.tesla.TeslaStructure;

import java.util.List;

import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

class TowerIT extends PluginHarness {
    static final BlockPos ANCHOR = new BlockPos(4, 64, 4);
    static final HorizontalFacing FACING = HorizontalFacing.NORTH;
    static final BlockPos MAGMA_LEVER = TeslaStructure.control(ANCHOR, FACING);

    @Test
    void magmaTowerShootsTheNearestHostileInSightWithFireThenWaitsItsCooldown() {
        start();
        build(TeslaStructure.blueprint(), ANCHOR, FACING);
        fuelChest("coal", 2);
        // This zombie is nearest, but the stone placed at (7, 66, 0) blocks the line of sight to
        // it.
        Zombie hidden = world.spawnHostile(7.5, 64, 0.5);
        world.setBlock(7, 66, 0, "stone");
        Zombie near = world.spawnHostile(10.5, 64, 0.5);
        // Farther away than near, so it should be passed over while near can be hit.
        Zombie far = world.spawnHostile(14.5, 64, -3.5);
        flip(MAGMA_LEVER);
        // Ticks one at a time until near takes damage, for at most 60 ticks.
        for (int tick = 0; tick < 60 && near.getHealth() == 20; tick++) server.tick(1);

        // One shot does 3 damage out of 20 and sets the target on fire.
        assertEquals(17, near.getHealth());
        assertTrue(near.getFireTicks() > 0);
        assertEquals(20, hidden.getHealth());
        assertEquals(20, far.getHealth());
        // Two coal less one shot leaves 280.
        assertEquals("Resonance: 280/1000 | lever: ON", magmaReport().get(1));
        // No new spend 15 ticks later; 5 ticks after that another 20 is gone, so the cooldown ends
        // between 15 and 20 ticks after the first shot.
        server.tick(15);
        assertEquals("Resonance: 280/1000 | lever: ON", magmaReport().get(1));
        server.tick(5);
        assertEquals("Resonance: 260/1000 | lever: ON", magmaReport().get(1));
    }

    @Test
    void lightningTowerChargesTenSecondsThenStrikesWithSplash() {
        start();
        build(LightningStructure.blueprint(), ANCHOR, FACING);
        fuelChest("coal", 4);
        Zombie target = world.spawnHostile(10.5, 64, 2.5);
        Zombie beside = world.spawnHostile(11.5, 64, 2.5);
        Zombie apart = world.spawnHostile(15.5, 64, 2.5);
        BlockPos lever = LightningStructure.control(ANCHOR, FACING);
        flip(lever);
        // 190 ticks is short of ten seconds, 200 ticks, so the target is still untouched.
        server.tick(190);
        assertEquals(20, target.getHealth());

        // By 240 ticks the charge is done and the strike has happened.
        server.tick(50);
        assertTrue(target.isDead());
        // The zombie one block from the target takes 10 splash damage; the one five blocks away
        // takes none.
        assertEquals(10, beside.getHealth());
        assertEquals(20, apart.getHealth());
        // Exactly one lightning effect was recorded, so the tower struck once.
        assertEquals(1, world.effects().get("LIGHTNING"));
        assertEquals("Resonance: 420/1000 | lever: ON", atLever(player, ANCHOR, lever, "arw inspect").get(1));
    }

    @Test
    void leverReportsTheNewState() {
        start();
        build(TeslaStructure.blueprint(), ANCHOR, FACING);
        flip(MAGMA_LEVER);
        server.tick(1);
        flip(MAGMA_LEVER);
        server.tick(1);
        assertEquals(List.of("Magma tower lever ON. Use /arw inspect for machine status.",
                "Magma tower lever OFF. Use /arw inspect for machine status."), player.messages());
    }

    @Test
    void holdsFireWithoutPowerWithItsLeverOffOrWithNoHostileInRange() {
        start();
        build(TeslaStructure.blueprint(), ANCHOR, FACING);
        Zombie inRange = world.spawnHostile(10.5, 64, 0.5);
        Zombie outOfRange = world.spawnHostile(20.5, 64, 3.5);
        flip(MAGMA_LEVER);
        // There is no fuel chest yet, so the tower has no power and holds fire.
        server.tick(40);
        assertEquals(20, inRange.getHealth());

        // The lever goes OFF before the coal is added, so the coal stays in the chest.
        flip(MAGMA_LEVER);
        fuelChest("coal", 2);
        server.tick(40);
        assertEquals(20, inRange.getHealth());
        assertEquals("0: coal*2", world.contents(ANCHOR.x(), 63, ANCHOR.z()).describe());

        // With the only zombie in range gone and the lever back ON, the coal is still drawn from
        // the chest, and the zombie out of range stays at full health.
        inRange.remove();
        flip(MAGMA_LEVER);
        server.tick(40);
        assertEquals("(empty)", world.contents(ANCHOR.x(), 63, ANCHOR.z()).describe());
        assertEquals(20, outOfRange.getHealth());
    }

    @Test
    void anUnclaimedTowerHoldsFireUntilAnOperatorClaimsIt() {
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        paste(TeslaStructure.blueprint(), ANCHOR, FACING);
        fuelChest("coal", 2);
        flip(MAGMA_LEVER);
        Zombie zombie = world.spawnHostile(10.5, 64, 0.5);
        server.tick(40);
        assertEquals(20, zombie.getHealth());
        assertEquals("Magma tower: UNCLAIMED | owner null", magmaReport().get(0));

        // bob joins with false and is refused; the harness player's claim succeeds, and a second
        // claim names the owner's UUID.
        assertEquals(List.of("Only an operator can claim an existing unowned tower."),
                atLever(bob, ANCHOR, MAGMA_LEVER, "arw claim"));
        assertEquals(List.of("Magma tower claimed. Connect an amethyst energy cable and turn its front lever ON."),
                atLever(player, ANCHOR, MAGMA_LEVER, "arw claim"));
        assertEquals(List.of("Magma tower already belongs to " + player.getUniqueId() + "."),
                atLever(player, ANCHOR, MAGMA_LEVER, "arw claim"));
        server.tick(40);
        // Once claimed, the tower fires at the zombie.
        assertTrue(zombie.getHealth() < 20);
    }

    /** A chest under the anchor, where the tower takes its fuel from. */
    private void fuelChest(String fuel, int amount) {
        // The block under the anchor is broken first so that the chest can be placed where the
        // tower looks for fuel.
        player.breakBlock(ANCHOR.x(), 63, ANCHOR.z());
        player.place(ANCHOR.x(), 63, ANCHOR.z(), "chest", false);
        world.addItems(ANCHOR.x(), 63, ANCHOR.z(), item(fuel, amount));
    }

    private List<String> magmaReport() {
        return atLever(player, ANCHOR, MAGMA_LEVER, "arw inspect");
    }
}
