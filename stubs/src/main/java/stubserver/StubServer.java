/* Stand-in for the Bukkit server: the in-memory server, its plug-in loader and the test surface. */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StubServer implements Server {
    private final File directory;
    private final Thread thread = Thread.currentThread();
    private final StubScheduler scheduler = new StubScheduler(this);
    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final List<StubWorld> worlds = new ArrayList<>();
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new TreeMap<>();
    private final List<Recipe> recipes = new ArrayList<>();
    private final List<String> logLines = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender();
    private boolean echo = true;
    private long tick;
    private JavaPlugin plugin;

    private StubServer(File directory) {
        this.directory = directory;
        worlds.add(new StubWorld(this, "world"));
        addVanillaRecipes();
    }

    /** Starts a server over the directory with the world "world", and installs it into {@link Bukkit}. */
    public static StubServer start(File directory) {
        StubServer server = new StubServer(directory);
        Bukkit.setServer(server);
        directory.mkdirs();
        server.log("Starting stand-in server in " + directory);
        return server;
    }

    // ----- plug-ins

    /**
     * Loads a plug-in from its jar or classes directory (plugin.yml at its root), makes its data
     * folder plugins/&lt;name&gt;/, enables it and fires ServerLoadEvent.
     */
    public JavaPlugin load(File jar) {
        PluginDescriptionFile description;
        try (InputStream in = resource(jar, "plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml in " + jar);
            description = new PluginDescriptionFile(in);
        } catch (IOException | InvalidDescriptionException error) {
            throw new IllegalArgumentException("Cannot read plugin.yml of " + jar + ": " + error.getMessage(), error);
        }
        JavaPlugin loaded;
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StubServer.class.getClassLoader());
            Class<?> main = Class.forName(description.getMain(), true, loader);
            loaded = main.asSubclass(JavaPlugin.class).getConstructor().newInstance();
        } catch (ReflectiveOperationException | IOException | ClassCastException error) {
            throw new IllegalArgumentException("Cannot load main class " + description.getMain() + ": " + error, error);
        }
        File dataFolder = new File(new File(directory, "plugins"), description.getName());
        dataFolder.mkdirs();
        loaded.init(this, description, dataFolder, jar, logger(description.getName()));
        for (String name : description.getCommands().keySet()) {
            PluginCommand command = loaded.getCommand(name);
            // Only the names in plugin.yml are registered, so aliases and the plugin:name form are
            // unknown here, though Bukkit accepts both.
            commands.put(name, command);
        }
        pluginManager.add(loaded);
        plugin = loaded;
        log("[" + description.getName() + "] Loading " + description.getFullName());
        loaded.onLoad();
        pluginManager.enablePlugin(loaded);
        pluginManager.callEvent(new ServerLoadEvent());
        return loaded;
    }

    private static InputStream resource(File jar, String name) throws IOException {
        if (jar.isDirectory()) {
            File file = new File(jar, name);
            return file.isFile() ? Files.newInputStream(file.toPath()) : null;
        }
        ZipFile zip = new ZipFile(jar);
        var entry = zip.getEntry(name);
        if (entry == null) {
            zip.close();
            return null;
        }
        byte[] bytes = zip.getInputStream(entry).readAllBytes();
        zip.close();
        return new java.io.ByteArrayInputStream(bytes);
    }

    /** Disables and enables the plug-in again, over the same worlds; then fires ServerLoadEvent. */
    public void restart() {
        // Only the last loaded plug-in is restarted, and it keeps its instance and classes;
        // Bukkit's reload loads every plug-in again from its jar.
        pluginManager.disablePlugin(plugin);
        pluginManager.enablePlugin(plugin);
        pluginManager.callEvent(new ServerLoadEvent());
    }

    /** Disables every plug-in. */
    public void stop() {
        // Players stay online here, while a Bukkit shutdown kicks every player.
        for (Plugin loaded : pluginManager.getPlugins()) pluginManager.disablePlugin(loaded);
        log("Stopped");
    }

    // ----- players and time

    /** A player joins at the world spawn; an operator holds every permission. */
    public StubPlayer join(String name, boolean op) {
        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        StubPlayer player = new StubPlayer(this, worlds.get(0), name, op);
        players.put(name, player);
        worlds.get(0).loadAround(player);
        log(name + " joined the game" + (op ? " (operator)" : ""));
        return player;
    }

    void quit(StubPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        players.remove(player.getName());
        log(player.getName() + " left the game");
    }

    public StubPlayer player(String name) { return players.get(name); }

    List<StubPlayer> players(StubWorld world) {
        return players.values().stream().filter(player -> player.getWorld() == world).toList();
    }

    /** Advances n ticks: each runs the due tasks, then the worlds (chunks near players load, others unload). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick++;
            scheduler.heartbeat(tick);
            for (StubWorld world : worlds) world.tick();
        }
    }

    public long currentTick() { return tick; }

    public StubWorld world() { return worlds.get(0); }

    List<StubWorld> worlds() { return worlds; }

    // ----- commands

    /** Runs a command line (leading slash optional) as the sender; false when unknown or refused. */
    public boolean dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        // With limit -1, a trailing space gives an empty last argument; Bukkit's dispatch drops
        // trailing empty arguments and keeps them only for tab completion.
        String[] parts = text.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException | Error error) {
            logError("Unhandled exception executing '" + text + "' in " + command.getPlugin().getName(), error);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions a client would get for the line (leading slash optional). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ", -1);
        if (parts.length == 1) {
            // Every command name counts here; Bukkit offers only the commands the sender has
            // permission for.
            return commands.keySet().stream().filter(name -> name.startsWith(parts[0].toLowerCase())).toList();
        }
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) return List.of();
        List<String> result = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : List.copyOf(result);
    }

    /** Runs a command line as the console. */
    public boolean command(String line) { return dispatch(console, line); }

    /** Whether a player who is no operator holds the permission, by the plug-in's declared default. */
    boolean defaultPermission(String permission) {
        for (Plugin loaded : pluginManager.getPlugins()) {
            String standard = loaded.getDescription().getPermissionDefaults().get(permission);
            // Only true and not op grant here; Bukkit's permission defaults also accept other
            // spellings such as yes, notop and !op.
            if (standard != null) return standard.equalsIgnoreCase("true") || standard.equalsIgnoreCase("not op");
        }
        return false;
    }

    // ----- logging

    private Logger logger(String name) {
        Logger made = Logger.getAnonymousLogger();
        made.setUseParentHandlers(false);
        made.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                String text = (name.equals("Server") ? "" : "[" + name + "] ") + level + record.getMessage();
                if (record.getThrown() != null) text += " | " + record.getThrown();
                log(text);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return made;
    }

    /** Keeps and prints a line of the server log. */
    public void log(String line) {
        logLines.add(line);
        echo(line);
    }

    void logError(String message, Throwable error) {
        log("SEVERE: " + message + " | " + error);
        if (echo && error != null) error.printStackTrace(System.out);
    }

    void echo(String line) { if (echo) System.out.println(line); }

    /** Whether log lines and messages are printed to standard output (they are always kept). */
    public void setEcho(boolean echo) { this.echo = echo; }

    /** Every line logged so far, oldest first. */
    public List<String> logLines() { return List.copyOf(logLines); }

    public ConsoleSender console() { return console; }

    /** The console: a command sender with every permission whose messages are kept and printed. */
    public final class ConsoleSender implements CommandSender {
        private final List<String> messages = new ArrayList<>();

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            echo("[CONSOLE <-] " + message);
        }

        @Override
        public boolean hasPermission(String permission) { return true; }

        public List<String> messages() { return List.copyOf(messages); }
    }

    // ----- recipes

    private void addVanillaRecipes() {
        // Only these cooking recipes exist here; a real server holds every vanilla recipe,
        // crafting and stonecutting included.
        cook("iron_ingot_from_smelting_raw_iron", "iron_ingot_from_blasting_raw_iron", Material.IRON_INGOT, Material.RAW_IRON);
        cook("iron_ingot_from_smelting_iron_ore", "iron_ingot_from_blasting_iron_ore", Material.IRON_INGOT, Material.IRON_ORE);
        cook("iron_ingot_from_smelting_deepslate_iron_ore", "iron_ingot_from_blasting_deepslate_iron_ore", Material.IRON_INGOT,
                Material.DEEPSLATE_IRON_ORE);
        cook("coal_from_smelting_coal_ore", "coal_from_blasting_coal_ore", Material.COAL, Material.COAL_ORE);
        cook("iron_nugget_from_smelting", "iron_nugget_from_blasting", Material.IRON_NUGGET,
                Material.IRON_PICKAXE, Material.IRON_AXE, Material.IRON_HOE);
        cook("gold_nugget_from_smelting", "gold_nugget_from_blasting", Material.GOLD_NUGGET,
                Material.GOLDEN_PICKAXE, Material.GOLDEN_AXE, Material.GOLDEN_HOE);
        cook("stone", null, Material.STONE, Material.COBBLESTONE);
        cook("deepslate", null, Material.DEEPSLATE, Material.COBBLED_DEEPSLATE);
        cook("glass", null, Material.GLASS, Material.SAND);
        cook("charcoal", null, Material.CHARCOAL, Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG);
        cook("green_dye", null, Material.GREEN_DYE, Material.CACTUS);
        cook("baked_potato", null, Material.BAKED_POTATO, Material.POTATO);
        recipes.add(new SmokingRecipe(NamespacedKey.minecraft("baked_potato_from_smoking"), new ItemStack(Material.BAKED_POTATO),
                new RecipeChoice.MaterialChoice(Material.POTATO), 100));
        recipes.sort(java.util.Comparator.comparing(recipe -> ((CookingRecipe<?>) recipe).getKey().toString()));
    }

    private void cook(String smelting, String blasting, Material result, Material... inputs) {
        recipes.add(new FurnaceRecipe(NamespacedKey.minecraft(smelting), new ItemStack(result),
                new RecipeChoice.MaterialChoice(inputs), 200));
        if (blasting != null) {
            recipes.add(new BlastingRecipe(NamespacedKey.minecraft(blasting), new ItemStack(result),
                    new RecipeChoice.MaterialChoice(inputs), 100));
        }
    }

    /** The first recipe of the station's kind (furnace, blast furnace, smoker) that takes the item; null when none. */
    CookingRecipe<?> cooking(Material station, ItemStack input) {
        for (Recipe recipe : recipes) {
            boolean kind = switch (station) {
                case FURNACE -> recipe instanceof FurnaceRecipe;
                case BLAST_FURNACE -> recipe instanceof BlastingRecipe;
                case SMOKER -> recipe instanceof SmokingRecipe;
                default -> false;
            };
            if (kind && ((CookingRecipe<?>) recipe).getInputChoice().test(input)) return (CookingRecipe<?>) recipe;
        }
        return null;
    }

    // ----- Server

    @Override
    public StubPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StubScheduler getScheduler() { return scheduler; }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    /**
     * Removing through this iterator throws, unlike Bukkit's recipe iterator, whose remove takes
     * the recipe off the server.
     */
    @Override
    public Iterator<Recipe> recipeIterator() { return List.copyOf(recipes).iterator(); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots");
        }
        return new StubInventory(size, owner, title);
    }

    @Override
    public BlockData createBlockData(Material material) { return material.createBlockData(); }
}
