package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.multiblock.PatternBlock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubPlayer;
import stubserver.StubServer;
import stubserver.StubWorld;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server, loads the packaged plug-in jar through its loader as a server does,
 * and builds machines block by block as a player would.
 */
abstract class PluginHarness {
    @TempDir
    File directory;
    StubServer server;
    StubWorld world;
    StubPlayer player;
    GardaRioPlugin plugin;

    /** Starts with the bundled config.yml. */
    void start() {
        start(null);
    }

    /** Starts with this config.yml in the data folder; keys it leaves out take the code's defaults. */
    void start(String configuration) {
        if (configuration != null) {
            try {
                File folder = new File(directory, "plugins/GardaRio");
                Files.createDirectories(folder.toPath());
                Files.writeString(new File(folder, "config.yml").toPath(), configuration);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
        server = StubServer.start(directory);
        server.setEcho(false);
        plugin = (GardaRioPlugin) server.load(new File(System.getProperty("plugin.jar")));
        world = server.world();
        player = server.join("alice", true);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Places every block of the blueprint as the player, supports before what hangs on them. */
    void build(List<PatternBlock> blueprint, BlockPos anchor, HorizontalFacing facing) {
        List<PatternBlock> order = blueprint.stream()
                .sorted(Comparator.comparing((PatternBlock block) -> hanging(block.kind())).thenComparingInt(PatternBlock::up))
                .toList();
        for (PatternBlock block : order) {
            BlockPos at = facing.relative(anchor, block.forward(), block.right(), block.up());
            assertTrue(player.place(at.x(), at.y(), at.z(), data(blueprint, block, facing), false),
                    "placed " + block.kind() + " at " + at);
        }
    }

    /** Switches the machine's wall lever as the player. */
    void flip(BlockPos lever) {
        player.rightClick(lever.x(), lever.y(), lever.z());
    }

    /** Runs an /arw command as the player, aimed at the machine's wall lever from two blocks out; returns what they were told. */
    List<String> atLever(StubPlayer who, BlockPos anchor, BlockPos lever, String command) {
        int dx = lever.x() - anchor.x(), dz = lever.z() - anchor.z();
        who.moveTo(lever.x() + 2 * dx + 0.5, lever.y(), lever.z() + 2 * dz + 0.5);
        who.lookAt(lever.x(), lever.y(), lever.z());
        who.clearMessages();
        who.command(command);
        return who.messages();
    }

    /** Sets every block of the blueprint without a player, as a pasted or pre-existing structure. */
    void paste(List<PatternBlock> blueprint, BlockPos anchor, HorizontalFacing facing) {
        for (PatternBlock block : blueprint) {
            BlockPos at = facing.relative(anchor, block.forward(), block.right(), block.up());
            world.setBlock(at.x(), at.y(), at.z(), data(blueprint, block, facing));
        }
    }

    /** Right-clicks an item port's crystal as the player; its menu opens a tick later. */
    Inventory openPortMenu(StubPlayer who, int x, int y, int z) {
        who.rightClick(x, y, z);
        server.tick(1);
        return who.getOpenInventory().getTopInventory();
    }

    /** Clicks a slot of the open menu as the player, then lets the change it schedules run. */
    void clickMenu(StubPlayer who, int slot, boolean right) {
        who.click(slot, right, false);
        server.tick(1);
    }

    static ItemStack item(String material, int amount) {
        return new ItemStack(org.bukkit.Material.valueOf(material.toUpperCase(Locale.ROOT)), amount);
    }

    private static boolean hanging(BlockKind kind) {
        return kind == BlockKind.LEVER || kind == BlockKind.UP_AMETHYST_CLUSTER || kind == BlockKind.LIGHTNING_ROD
                || kind == BlockKind.REDSTONE_WIRE;
    }

    private static String data(List<PatternBlock> blueprint, PatternBlock block, HorizontalFacing facing) {
        return switch (block.kind()) {
            case AMETHYST -> "amethyst_block";
            case UP_AMETHYST_CLUSTER -> "amethyst_cluster[facing=up]";
            case MAGMA -> "magma_block";
            case UP_PISTON -> "piston[facing=up]";
            case CHAIN -> "iron_chain";
            case LEVER -> "lever[face=wall,facing=" + away(blueprint, block, facing, BlockKind.AMETHYST) + "]";
            case LIGHTNING_ROD -> "lightning_rod[facing=" + away(blueprint, block, facing, BlockKind.COPPER_BLOCK) + "]";
            default -> block.kind().name().toLowerCase(Locale.ROOT);
        };
    }

    /** The horizontal direction from a neighbouring support of that kind to the block. */
    private static String away(List<PatternBlock> blueprint, PatternBlock block, HorizontalFacing facing, BlockKind support) {
        BlockPos at = facing.relative(new BlockPos(0, 0, 0), block.forward(), block.right(), block.up());
        for (PatternBlock other : blueprint) {
            BlockPos next = facing.relative(new BlockPos(0, 0, 0), other.forward(), other.right(), other.up());
            if (other.kind() != support || next.y() != at.y()) continue;
            for (HorizontalFacing side : HorizontalFacing.values()) {
                if (side.relative(next, 1, 0, 0).equals(at)) return side.name().toLowerCase(Locale.ROOT);
            }
        }
        throw new IllegalArgumentException("no " + support + " beside " + block);
    }
}
