/* Stand-in for the Bukkit server: item metadata, with book and block-state kinds. */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StubItemMeta implements Damageable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private Integer maxStackSize;
    private int damage;
    private Integer maxDamage;
    private StubPdc pdc = new StubPdc();

    /** The metadata a fresh stack of this material has. */
    public static ItemMeta forType(Material type) {
        // Only written books, beehives and bee nests get special metadata kinds in this stub.
        // Every other material gets plain metadata, whereas Bukkit gives, for example, a writable
        // book BookMeta and a shulker box BlockStateMeta.
        return switch (type) {
            case WRITTEN_BOOK -> new Book();
            case BEEHIVE, BEE_NEST -> new StateMeta(type);
            default -> new StubItemMeta();
        };
    }

    /** A copy of the metadata in the kind the material takes, keeping what both kinds have. */
    public static ItemMeta convert(ItemMeta meta, Material type) {
        ItemMeta fresh = forType(type);
        if (fresh.getClass() == meta.getClass()) {
            return fresh instanceof StateMeta state && ((StateMeta) meta).material != type
                    ? copyBase((StubItemMeta) meta, state) : meta.clone();
        }
        return copyBase((StubItemMeta) meta, (StubItemMeta) fresh);
    }

    private static ItemMeta copyBase(StubItemMeta from, StubItemMeta to) {
        to.displayName = from.displayName;
        to.lore = from.lore == null ? null : new ArrayList<>(from.lore);
        to.enchants = new LinkedHashMap<>(from.enchants);
        to.unbreakable = from.unbreakable;
        to.maxStackSize = from.maxStackSize;
        to.damage = from.damage;
        to.maxDamage = from.maxDamage;
        to.pdc = from.pdc.copy();
        return to;
    }

    public static boolean isEmpty(ItemMeta meta) {
        return meta.serialize().keySet().stream().allMatch(key -> key.equals("meta-type") || key.equals("blockMaterial"));
    }

    /** Rebuilds metadata from {@link #serialize()}'s map. */
    @SuppressWarnings("unchecked")
    public static ConfigurationSerializable deserialize(Map<String, ?> map) {
        Object kind = map.get("meta-type");
        StubItemMeta meta = "BOOK_SIGNED".equals(kind) ? new Book()
                : "TILE_ENTITY".equals(kind) ? new StateMeta(Material.valueOf(String.valueOf(map.get("blockMaterial"))))
                : new StubItemMeta();
        meta.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> lines) meta.lore = lines.stream().map(String::valueOf).toList();
        if (map.get("enchants") instanceof Map<?, ?> enchants) {
            enchants.forEach((key, level) -> meta.enchants.put(
                    Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(key))), ((Number) level).intValue()));
        }
        meta.unbreakable = Boolean.TRUE.equals(map.get("Unbreakable"));
        if (map.get("max-stack-size") instanceof Number number) meta.maxStackSize = number.intValue();
        if (map.get("Damage") instanceof Number number) meta.damage = number.intValue();
        if (map.get("max-damage") instanceof Number number) meta.maxDamage = number.intValue();
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> values) {
            values.forEach((key, value) -> meta.pdc.raw().put(String.valueOf(key), value));
        }
        if (meta instanceof Book book) {
            book.title = (String) map.get("title");
            book.author = (String) map.get("author");
            if (map.get("generation") != null) book.generation = BookMeta.Generation.valueOf(String.valueOf(map.get("generation")));
            if (map.get("pages") instanceof List<?> pages) book.pages = new ArrayList<>(pages.stream().map(String::valueOf).toList());
        }
        if (meta instanceof StateMeta state && map.get("bees") instanceof Number bees) {
            state.state = StubBlockState.hive(state.material, bees.intValue());
        }
        return meta;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", "UNSPECIFIC");
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", List.copyOf(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> levels.put(enchantment.getKey().toString(), level));
            map.put("enchants", levels);
        }
        if (unbreakable) map.put("Unbreakable", true);
        if (maxStackSize != null) map.put("max-stack-size", maxStackSize);
        if (damage != 0) map.put("Damage", damage);
        if (maxDamage != null) map.put("max-damage", maxDamage);
        if (!pdc.isEmpty()) map.put("PublicBukkitValues", new LinkedHashMap<>(pdc.raw()));
        return map;
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public String getDisplayName() { return displayName == null ? "" : displayName; }

    @Override
    public void setDisplayName(String name) { this.displayName = name; }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean hasEnchant(Enchantment enchantment) { return enchants.containsKey(enchantment); }

    @Override
    public int getEnchantLevel(Enchantment enchantment) { return enchants.getOrDefault(enchantment, 0); }

    @Override
    public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean isUnbreakable() { return unbreakable; }

    @Override
    public boolean hasMaxStackSize() { return maxStackSize != null; }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        if (max != null && (max < 1 || max > 99)) throw new IllegalArgumentException("Max stack size must be 1-99");
        this.maxStackSize = max;
    }

    @Override
    public boolean hasDamage() { return damage > 0; }

    @Override
    public int getDamage() { return damage; }

    @Override
    public void setDamage(int damage) { this.damage = Math.max(0, damage); }

    @Override
    public boolean hasMaxDamage() { return maxDamage != null; }

    @Override
    public int getMaxDamage() {
        if (maxDamage == null) throw new IllegalStateException("We don't have max_damage! Check hasMaxDamage first!");
        return maxDamage;
    }

    @Override
    public void setMaxDamage(Integer maxDamage) {
        if (maxDamage != null && maxDamage < 1) throw new IllegalArgumentException("Max damage must be positive");
        this.maxDamage = maxDamage;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public StubItemMeta clone() {
        try {
            StubItemMeta copy = (StubItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((ItemMeta) other).serialize().equals(serialize());
    }

    @Override
    public int hashCode() { return serialize().hashCode(); }

    @Override
    public String toString() { return getClass().getSimpleName() + serialize(); }

    /** A written book. */
    public static final class Book extends StubItemMeta implements BookMeta {
        private String title;
        private String author;
        private Generation generation;
        private List<String> pages = new ArrayList<>();

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            map.put("meta-type", "BOOK_SIGNED");
            if (title != null) map.put("title", title);
            if (author != null) map.put("author", author);
            if (generation != null) map.put("generation", generation.name());
            if (!pages.isEmpty()) map.put("pages", List.copyOf(pages));
            return map;
        }

        @Override
        public String getTitle() { return title; }

        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) return false;
            this.title = title;
            return true;
        }

        @Override
        public void setAuthor(String author) { this.author = author; }

        @Override
        public void setGeneration(Generation generation) { this.generation = generation; }

        @Override
        public int getPageCount() { return pages.size(); }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.pages = new ArrayList<>(pages);
            return copy;
        }
    }

    /** An item that keeps a block state, such as a beehive with its bees. */
    public static final class StateMeta extends StubItemMeta implements BlockStateMeta {
        private final Material material;
        private BlockState state;

        StateMeta(Material material) { this.material = material; }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            map.put("meta-type", "TILE_ENTITY");
            map.put("blockMaterial", material.name());
            if (state != null) map.put("bees", ((StubBlockState.Hive) state).getEntityCount());
            return map;
        }

        @Override
        public BlockState getBlockState() {
            return state != null ? StubBlockState.hive(material, ((StubBlockState.Hive) state).getEntityCount())
                    : StubBlockState.hive(material, 0);
        }

        public void setBlockState(BlockState state) {
            if (!(state instanceof StubBlockState.Hive hive) || state.getType() != material) {
                throw new IllegalArgumentException("Invalid block state for " + material);
            }
            this.state = StubBlockState.hive(material, hive.getEntityCount());
        }

        @Override
        public StateMeta clone() { return (StateMeta) super.clone(); }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && Objects.equals(((StateMeta) other).material, material);
        }

        @Override
        public int hashCode() { return super.hashCode(); }
    }
}
