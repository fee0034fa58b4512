/* Stand-in for the Bukkit server: a line console over the server's public test methods. */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private static final String HELP = String.join("\n",
            "join <name> [op]                      a player joins at spawn (op: operator)",
            "leave <name>                          the player leaves",
            "tp <name> <x> <y> <z>                 move the player",
            "look <name> <x> <y> <z>               turn the player's eyes to the block's centre",
            "sneak <name> on|off                   start or stop sneaking",
            "mode <name> survival|creative|adventure|spectator",
            "give <name> <item>                    put an item in the main hand, e.g. oak_log*16 or diamond_axe+silk_touch",
            "place <name> <x> <y> <z> <data> [sneak]  place a block, e.g. lever[face=wall,facing=north]",
            "break <name> <x> <y> <z>              break a block with the held item",
            "use <name> <x> <y> <z>                right-click a block",
            "useentity <name> <id>                 right-click an entity (id: start of its UUID)",
            "hit <name> <id>                       hit an entity",
            "cmd <name> <command...>               run a command as the player, e.g. cmd alice arw version",
            "/<command...>                         run a command as the console",
            "tab <name|console> <command...>       tab-complete a command line",
            "click <name> <slot> [right] [shift]   click a raw slot of the open menu (-999: outside)",
            "drag <name> <slot,slot,...> [right]   drag the cursor stack over raw slots",
            "cursor <name> <item|none>             set the item on the cursor",
            "menu <name>                           show the open menu and the cursor",
            "inv <name>                            show the player's inventory",
            "close <name>                          close the open menu",
            "set <x> <y> <z> <data>                set a block",
            "block <x> <y> <z>                     show a block's data",
            "put <x> <y> <z> <items...>            put items into a container",
            "contents <x> <y> <z>                  show a container's contents",
            "bees <x> <y> <z> <count>              put bees into a beehive or bee nest",
            "lever <x> <y> <z>                     switch a lever",
            "hostile <x> <y> <z>                   spawn a hostile mob",
            "entities                              list the entities",
            "tick [n]                              advance n ticks (default 1)",
            "unload <cx> <cz>                      unload a chunk",
            "load <cx> <cz>                        load a chunk",
            "chunks                                list the loaded chunks",
            "restart                               disable and enable the plug-in",
            "stop                                  disable the plug-in and exit");

    private final StubServer server;

    public Console(StubServer server) { this.server = server; }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: Console <plugin jar or classes dir> [server dir, default run/]");
            System.exit(2);
        }
        StubServer server = StubServer.start(new File(args.length > 1 ? args[1] : "run/"));
        server.load(new File(args[0]));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!console.run(line)) break;
        }
        server.stop();
    }

    /** Runs one console line; false after stop. */
    public boolean run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return true;
        System.out.println("> " + text);
        // Unlike the console of a real Bukkit server, where a bare line such as "stop" is itself a
        // server command, only a line starting with a slash goes to command dispatch here; every
        // other line is one of the harness verbs listed in HELP, so "stop" without a slash ends
        // this loop rather than running a server command.
        if (text.startsWith("/")) {
            server.command(text);
            return true;
        }
        String[] a = text.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "help" -> System.out.println(HELP);
                case "join" -> server.join(a[1], a.length > 2 && a[2].equals("op"));
                case "leave" -> player(a[1]).quit();
                case "tp" -> say(player(a[1]).moveTo(d(a[2]), d(a[3]), d(a[4])) ? "moved" : "teleport cancelled");
                case "look" -> player(a[1]).lookAt(i(a[2]), i(a[3]), i(a[4]));
                case "sneak" -> player(a[1]).setSneaking(a[2].equals("on"));
                case "mode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "give" -> player(a[1]).give(Items.parse(a[2]));
                case "place" -> say(player(a[1]).place(i(a[2]), i(a[3]), i(a[4]), a[5], a.length > 6 && a[6].equals("sneak"))
                        ? "placed " + server.world().blockString(i(a[2]), i(a[3]), i(a[4])) : "not placed");
                case "break" -> say(player(a[1]).breakBlock(i(a[2]), i(a[3]), i(a[4])) ? "broken" : "not broken");
                case "use" -> say(player(a[1]).rightClick(i(a[2]), i(a[3]), i(a[4])) ? "used" : "cancelled");
                case "useentity" -> say(player(a[1]).rightClickEntity(entity(a[2])) ? "used" : "cancelled");
                case "hit" -> say(player(a[1]).attack(entity(a[2])) ? "hit" : "cancelled");
                case "cmd" -> player(a[1]).command(rest(a, 2));
                case "tab" -> {
                    String typed = line.stripLeading().split("\\s+", 3).length < 3 ? "" : line.stripLeading().split("\\s+", 3)[2];
                    say(String.valueOf(a[1].equals("console")
                            ? server.tabComplete(server.console(), typed) : player(a[1]).tabComplete(typed)));
                }
                case "click" -> {
                    List<String> flags = Arrays.asList(a).subList(3, a.length);
                    say(player(a[1]).click(i(a[2]), flags.contains("right"), flags.contains("shift")) ? "clicked" : "cancelled");
                }
                case "drag" -> say(player(a[1]).drag(a.length > 3 && a[3].equals("right"),
                        Arrays.stream(a[2].split(",")).mapToInt(Integer::parseInt).toArray()) ? "dragged" : "not dragged");
                case "cursor" -> player(a[1]).setItemOnCursor(a[2].equals("none") ? null : Items.parse(a[2]));
                case "menu" -> {
                    StubPlayer player = player(a[1]);
                    Inventory top = player.getOpenInventory().getTopInventory();
                    say("\"" + player.getOpenInventory().getTitle() + "\" " + ((StubInventory) top).describe());
                    say("cursor: " + Items.format(player.getItemOnCursor().getType().isAir() ? null : player.getItemOnCursor()));
                }
                case "inv" -> say(((StubInventory) player(a[1]).getInventory()).describe());
                case "close" -> player(a[1]).closeInventory();
                case "set" -> server.world().setBlock(i(a[1]), i(a[2]), i(a[3]), a[4]);
                case "block" -> say(server.world().blockString(i(a[1]), i(a[2]), i(a[3])));
                case "put" -> {
                    List<ItemStack> left = server.world().addItems(i(a[1]), i(a[2]), i(a[3]),
                            Items.parseAll(rest(a, 4)).toArray(ItemStack[]::new));
                    say(left.isEmpty() ? "put" : "did not fit: " + left.stream().map(Items::format).toList());
                }
                case "contents" -> {
                    StubInventory inventory = server.world().contents(i(a[1]), i(a[2]), i(a[3]));
                    say(inventory == null ? "no container" : inventory.describe());
                }
                case "bees" -> server.world().setBees(i(a[1]), i(a[2]), i(a[3]), i(a[4]));
                case "lever" -> say(server.world().switchLever(i(a[1]), i(a[2]), i(a[3])) ? "lever on" : "lever off");
                case "hostile" -> say("spawned " + id(server.world().spawnHostile(d(a[1]) + 0.5, d(a[2]), d(a[3]) + 0.5)));
                case "entities" -> {
                    for (Entity entity : server.world().getEntities()) say(id(entity) + " " + entity);
                }
                case "tick" -> server.tick(a.length > 1 ? i(a[1]) : 1);
                case "unload" -> say(server.world().unloadChunk(i(a[1]), i(a[2])) ? "unloaded" : "not loaded");
                case "load" -> server.world().loadChunk(i(a[1]), i(a[2]));
                case "chunks" -> {
                    StringBuilder chunks = new StringBuilder();
                    Arrays.stream(server.world().getLoadedChunks())
                            .sorted(java.util.Comparator.comparingInt(Chunk::getX).thenComparingInt(Chunk::getZ))
                            .forEach(chunk -> chunks.append(' ').append(chunk.getX()).append(',').append(chunk.getZ()));
                    say("loaded:" + chunks);
                }
                case "restart" -> server.restart();
                case "stop" -> {
                    return false;
                }
                default -> say("unknown line; type help");
            }
        } catch (RuntimeException error) {
            say("error: " + error);
        }
        return true;
    }

    private StubPlayer player(String name) {
        StubPlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Entity entity(String prefix) {
        for (Entity entity : server.world().getEntities()) {
            if (entity.getUniqueId().toString().startsWith(prefix)) return entity;
        }
        throw new IllegalArgumentException("No entity " + prefix);
    }

    private static String id(Entity entity) { return entity.getUniqueId().toString().substring(0, 8); }

    private static String rest(String[] a, int from) { return String.join(" ", Arrays.copyOfRange(a, from, a.length)); }

    private static int i(String text) { return Integer.parseInt(text); }

    private static double d(String text) { return Double.parseDouble(text); }

    private static void say(String text) { System.out.println(text); }
}
