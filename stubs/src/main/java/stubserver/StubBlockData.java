/* Stand-in for the Bukkit server: block data as a property map per material, behind a dynamic proxy. */
package stubserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.AmethystCluster;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.LightningRod;
import org.bukkit.block.data.type.Piston;
import org.bukkit.block.data.type.Switch;

public final class StubBlockData implements InvocationHandler {
    private static final List<String> HORIZONTAL = List.of("north", "east", "south", "west");
    private static final List<String> ALL_FACES = List.of("north", "east", "south", "west", "up", "down");
    private static final Set<Material> DIRT_LIKE = EnumSet.of(Material.DIRT, Material.GRASS_BLOCK,
            Material.COARSE_DIRT, Material.FARMLAND);
    private static final Set<Material> NEEDS_TOOL = EnumSet.of(Material.STONE, Material.COBBLESTONE,
            Material.DEEPSLATE, Material.COBBLED_DEEPSLATE, Material.COAL_ORE, Material.IRON_ORE,
            Material.DEEPSLATE_IRON_ORE, Material.IRON_BLOCK, Material.DIAMOND_BLOCK, Material.LAPIS_BLOCK,
            Material.REDSTONE_BLOCK, Material.AMETHYST_BLOCK, Material.COPPER_BLOCK, Material.EXPOSED_COPPER,
            Material.WEATHERED_COPPER, Material.OXIDIZED_COPPER, Material.WAXED_COPPER_BLOCK,
            Material.WAXED_EXPOSED_COPPER, Material.WAXED_WEATHERED_COPPER, Material.WAXED_OXIDIZED_COPPER,
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.DISPENSER, Material.DROPPER,
            Material.HOPPER, Material.STONECUTTER, Material.CAULDRON, Material.WATER_CAULDRON,
            Material.LAVA_CAULDRON, Material.POWDER_SNOW_CAULDRON, Material.MAGMA_BLOCK, Material.LIGHTNING_ROD,
            Material.IRON_CHAIN);

    /** The property schema of a material: the interfaces it answers to and its default properties. */
    private record Schema(Class<?>[] interfaces, Map<String, String> defaults, int maxAge) {}

    private static final Map<Material, Schema> SCHEMAS = new java.util.EnumMap<>(Material.class);

    private final Material material;
    private final TreeMap<String, String> properties;

    private StubBlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = new TreeMap<>(properties);
    }

    public static BlockData create(Material material) {
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        return proxy(material, schema(material).defaults());
    }

    /** Parses {@code [minecraft:]name[key=value,...]}; the material, when given, must match. */
    public static BlockData parse(String data, Material expected) {
        String text = data.trim();
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock() || !name.toLowerCase(Locale.ROOT).equals(name)) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        if (expected != null && material != expected) {
            throw new IllegalArgumentException("Data " + data + " is not of type " + expected);
        }
        Schema schema = schema(material);
        Map<String, String> properties = new TreeMap<>(schema.defaults());
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
            String inside = text.substring(open + 1, text.length() - 1).trim();
            for (String pair : inside.isEmpty() ? new String[0] : inside.split(",")) {
                String[] parts = pair.split("=", -1);
                if (parts.length != 2) throw new IllegalArgumentException("Could not parse data: " + data);
                String key = parts[0].trim(), value = parts[1].trim().toLowerCase(Locale.ROOT);
                check(material, schema, key, value);
                properties.put(key, value);
            }
        }
        return proxy(material, properties);
    }

    /** Sets a property that the material has, checking the value. */
    public void set(String key, String value) {
        check(material, schema(material), key, value);
        properties.put(key, value);
    }

    public String asString() {
        StringJoiner joiner = new StringJoiner(",", "[", "]").setEmptyValue("");
        properties.forEach((key, value) -> joiner.add(key + "=" + value));
        return material.getKey() + joiner.toString();
    }

    private static BlockData proxy(Material material, Map<String, String> properties) {
        Schema schema = schema(material);
        return (BlockData) Proxy.newProxyInstance(StubBlockData.class.getClassLoader(), schema.interfaces(),
                new StubBlockData(material, properties));
    }

    private static void check(Material material, Schema schema, String key, String value) {
        String standard = schema.defaults().get(key);
        if (standard == null) {
            throw new IllegalArgumentException(material.getKey() + " has no property " + key);
        }
        List<String> allowed = allowed(material, key);
        boolean ok;
        if (allowed != null) {
            ok = allowed.contains(value);
        } else if (standard.equals("true") || standard.equals("false")) {
            ok = value.equals("true") || value.equals("false");
        } else {
            int[] range = range(material, schema, key);
            try {
                int number = Integer.parseInt(value);
                ok = number >= range[0] && number <= range[1];
            } catch (NumberFormatException notNumber) {
                ok = false;
            }
        }
        if (!ok) throw new IllegalArgumentException("Invalid value " + key + "=" + value + " for " + material.getKey());
    }

    private static List<String> allowed(Material material, String key) {
        return switch (key) {
            case "facing" -> switch (material) {
                case PISTON, PISTON_HEAD, DISPENSER, DROPPER, AMETHYST_CLUSTER, LARGE_AMETHYST_BUD,
                     MEDIUM_AMETHYST_BUD, SMALL_AMETHYST_BUD, LIGHTNING_ROD -> ALL_FACES;
                case HOPPER -> List.of("down", "north", "east", "south", "west");
                default -> HORIZONTAL;
            };
            case "face" -> List.of("floor", "wall", "ceiling");
            case "axis" -> List.of("x", "y", "z");
            case "type" -> material == Material.PISTON_HEAD ? List.of("normal", "sticky") : List.of("single", "left", "right");
            case "east", "north", "south", "west" -> material == Material.REDSTONE_WIRE
                    ? List.of("up", "side", "none") : null;
            case "leaves" -> List.of("none", "small", "large");
            default -> null;
        };
    }

    private static int[] range(Material material, Schema schema, String key) {
        return switch (key) {
            case "age" -> new int[] {0, material == Material.MANGROVE_PROPAGULE ? 4 : schema.maxAge()};
            case "level" -> switch (material) {
                case WATER_CAULDRON, POWDER_SNOW_CAULDRON -> new int[] {1, 3};
                case COMPOSTER -> new int[] {0, 8};
                default -> new int[] {0, 15};
            };
            case "distance" -> new int[] {1, 7};
            case "moisture" -> new int[] {0, 7};
            case "honey_level" -> new int[] {0, 5};
            case "stage" -> new int[] {0, 1};
            default -> new int[] {0, 15};
        };
    }

    private static synchronized Schema schema(Material material) {
        return SCHEMAS.computeIfAbsent(material, StubBlockData::build);
    }

    private static Schema build(Material material) {
        List<Class<?>> types = new ArrayList<>(List.of(BlockData.class));
        Map<String, String> props = new LinkedHashMap<>();
        int maxAge = 0;
        String name = material.name();
        switch (material) {
            case WHEAT, CARROTS, POTATOES, MELON_STEM, PUMPKIN_STEM -> maxAge = 7;
            case BEETROOTS, NETHER_WART, SWEET_BERRY_BUSH -> maxAge = 3;
            case CACTUS, SUGAR_CANE -> maxAge = 15;
            case TORCHFLOWER_CROP -> maxAge = 1;
            case CAVE_VINES -> {
                maxAge = 25;
                props.put("berries", "false");
                types.add(CaveVinesPlant.class);
            }
            case CAVE_VINES_PLANT -> {
                props.put("berries", "false");
                types.add(CaveVinesPlant.class);
            }
            case LEVER -> {
                props.put("face", "wall");
                props.put("facing", "north");
                props.put("powered", "false");
                types.add(Switch.class);
            }
            case PISTON -> {
                props.put("extended", "false");
                props.put("facing", "north");
                types.add(Piston.class);
            }
            case PISTON_HEAD -> {
                props.put("facing", "north");
                props.put("short", "false");
                props.put("type", "normal");
                types.add(Directional.class);
            }
            case CHEST, TRAPPED_CHEST -> {
                props.put("facing", "north");
                props.put("type", "single");
                props.put("waterlogged", "false");
                types.add(Chest.class);
            }
            case AMETHYST_CLUSTER, LARGE_AMETHYST_BUD, MEDIUM_AMETHYST_BUD, SMALL_AMETHYST_BUD -> {
                props.put("facing", "up");
                props.put("waterlogged", "false");
                types.add(AmethystCluster.class);
            }
            case LIGHTNING_ROD -> {
                props.put("facing", "up");
                props.put("powered", "false");
                props.put("waterlogged", "false");
                types.add(LightningRod.class);
            }
            case FURNACE, BLAST_FURNACE, SMOKER -> {
                props.put("facing", "north");
                props.put("lit", "false");
                types.add(Directional.class);
                types.add(Lightable.class);
            }
            case REDSTONE_TORCH -> {
                props.put("lit", "true");
                types.add(Lightable.class);
            }
            case WATER, LAVA, COMPOSTER -> {
                props.put("level", "0");
                types.add(Levelled.class);
            }
            case WATER_CAULDRON, POWDER_SNOW_CAULDRON -> {
                props.put("level", "1");
                types.add(Levelled.class);
            }
            case DISPENSER, DROPPER -> {
                props.put("facing", "north");
                props.put("triggered", "false");
                types.add(Directional.class);
            }
            case HOPPER -> {
                props.put("enabled", "true");
                props.put("facing", "down");
                types.add(Directional.class);
            }
            case BARREL -> {
                props.put("facing", "north");
                props.put("open", "false");
                types.add(Directional.class);
            }
            case BEEHIVE, BEE_NEST -> {
                props.put("facing", "north");
                props.put("honey_level", "0");
                types.add(Directional.class);
            }
            case ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM, STONECUTTER -> {
                props.put("facing", "north");
                types.add(Directional.class);
            }
            case IRON_CHAIN -> {
                props.put("axis", "y");
                props.put("waterlogged", "false");
                types.add(Waterlogged.class);
            }
            case OAK_LOG, BIRCH_LOG, SPRUCE_LOG, MANGROVE_LOG -> props.put("axis", "y");
            case OAK_LEAVES, BIRCH_LEAVES, SPRUCE_LEAVES, MANGROVE_LEAVES -> {
                props.put("distance", "7");
                props.put("persistent", "false");
                props.put("waterlogged", "false");
                types.add(Leaves.class);
            }
            case MANGROVE_ROOTS -> {
                props.put("waterlogged", "false");
                types.add(Waterlogged.class);
            }
            case MANGROVE_PROPAGULE -> {
                props.put("age", "0");
                props.put("hanging", "false");
                props.put("stage", "0");
                props.put("waterlogged", "false");
                types.add(Waterlogged.class);
            }
            case OAK_SAPLING, BIRCH_SAPLING, SPRUCE_SAPLING -> props.put("stage", "0");
            case GRASS_BLOCK -> props.put("snowy", "false");
            case FARMLAND -> props.put("moisture", "0");
            case BAMBOO -> {
                props.put("age", "0");
                props.put("leaves", "none");
                props.put("stage", "0");
            }
            case REDSTONE_WIRE -> {
                for (String side : HORIZONTAL) props.put(side, "none");
                props.put("power", "0");
            }
            case VINE, FIRE -> {
                for (String side : HORIZONTAL) props.put(side, "false");
                props.put("up", "false");
                if (material == Material.FIRE) props.put("age", "0");
            }
            default -> {
                if (name.endsWith("_GLASS_PANE")) {
                    for (String side : HORIZONTAL) props.put(side, "false");
                    props.put("waterlogged", "false");
                    types.add(Waterlogged.class);
                }
            }
        }
        if (maxAge > 0) {
            props.put("age", "0");
            types.add(Ageable.class);
        }
        if (material == Material.BAMBOO) maxAge = 1;
        if (material == Material.FIRE) maxAge = 15;
        // Each material gets only the interfaces added here. Bukkit gives richer types: fire,
        // bamboo and mangrove propagule data are Ageable, grass block data is Snowable, saplings
        // are Sapling, logs are Orientable, and redstone wire, vines and glass panes have their
        // own facing types. So instanceof checks on those types give false in this stub.
        return new Schema(types.toArray(Class<?>[]::new), Map.copyOf(props), maxAge);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "getMaterial": return material;
            case "getAsString": return asString();
            case "clone": return proxy(material, properties);
            case "equals":
                return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof StubBlockData other
                        && other.material == material && other.properties.equals(properties);
            case "hashCode": return material.hashCode() * 31 + properties.hashCode();
            case "toString": return "CraftBlockData{" + asString() + "}";
            case "getMaximumAge": return schema(material).maxAge();
            case "isSupported": return supported((Block) args[0]);
            // The list is fixed. Blocks outside NEEDS_TOOL, such as obsidian or diamond ore, give
            // false here, while Bukkit reports true for every block that the game drops only with
            // the right tool.
            case "requiresCorrectToolForDrops": return NEEDS_TOOL.contains(material);
            default: break;
        }
        String property;
        if (name.startsWith("get") || name.startsWith("set")) property = name.substring(3);
        else if (name.startsWith("is")) property = name.substring(2);
        else throw new UnsupportedOperationException(name);
        property = property.equals("AttachedFace") ? "face"
                : property.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        // A getter with no stored property behind it also throws here, for example
        // Directional.getFaces, which Bukkit answers with the block's allowed faces.
        if (!properties.containsKey(property)) throw new UnsupportedOperationException(material + " has no " + property);
        if (name.startsWith("set")) {
            Object value = args[0];
            set(property, value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : String.valueOf(value));
            return null;
        }
        String value = properties.get(property);
        Class<?> type = method.getReturnType();
        if (type == int.class) return Integer.parseInt(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type.isEnum()) return enumValue(type, value);
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String value) {
        return Enum.valueOf((Class) type, value.toUpperCase(Locale.ROOT));
    }

    /** Whether the block at this position would hold this data up. */
    private boolean supported(Block block) {
        Material below = block.getRelative(BlockFace.DOWN).getType();
        return switch (material) {
            case WHEAT, CARROTS, POTATOES, BEETROOTS, TORCHFLOWER_CROP, MELON_STEM, PUMPKIN_STEM,
                 ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM -> below == Material.FARMLAND;
            case OAK_SAPLING, BIRCH_SAPLING, SPRUCE_SAPLING, MANGROVE_PROPAGULE, SWEET_BERRY_BUSH, TORCHFLOWER ->
                    DIRT_LIKE.contains(below);
            case BAMBOO_SAPLING, BAMBOO -> below == Material.BAMBOO || DIRT_LIKE.contains(below)
                    || below == Material.SAND || below == Material.GRAVEL;
            case NETHER_WART -> below == Material.SOUL_SAND;
            case CACTUS_FLOWER -> below == Material.CACTUS || below.isSolid();
            case CACTUS -> {
                if (below != Material.CACTUS && below != Material.SAND) yield false;
                for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST)) {
                    Material side = block.getRelative(face).getType();
                    if (side.isSolid() || side == Material.LAVA) yield false;
                }
                yield true;
            }
            case SUGAR_CANE -> {
                if (below == Material.SUGAR_CANE) yield true;
                if (!DIRT_LIKE.contains(below) && below != Material.SAND || below == Material.FARMLAND) yield false;
                Block ground = block.getRelative(BlockFace.DOWN);
                for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST)) {
                    Block side = ground.getRelative(face);
                    if (side.getType() == Material.WATER
                            || side.getBlockData() instanceof Waterlogged wet && wet.isWaterlogged()) yield true;
                }
                yield false;
            }
            case CAVE_VINES, CAVE_VINES_PLANT -> {
                Material above = block.getRelative(BlockFace.UP).getType();
                yield above == Material.CAVE_VINES || above == Material.CAVE_VINES_PLANT || above.isSolid();
            }
            // Every material not listed, such as a torch over air, counts as supported in this
            // stub, whereas Bukkit applies the game's own survival rule to each block.
            default -> true;
        };
    }
}
