/* Stand-in for the Bukkit server API: item enchantments. */
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    public static final Enchantment SILK_TOUCH = new Enchantment(NamespacedKey.minecraft("silk_touch"), 1) {};
    public static final Enchantment UNBREAKING = new Enchantment(NamespacedKey.minecraft("unbreaking"), 3) {};

    private final NamespacedKey key;
    private final int maxLevel;

    protected Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    public NamespacedKey getKey() { return key; }

    public int getMaxLevel() { return maxLevel; }

    public int getStartLevel() { return 1; }

    /** Looks an enchantment up by key; null when unknown. */
    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment enchantment : values()) {
            if (enchantment.key.equals(key)) return enchantment;
        }
        return null;
    }

    /**
     * Only these two are listed, unlike Bukkit, which lists every registered enchantment, so
     * getByKey finds no other key.
     */
    public static Enchantment[] values() { return new Enchantment[] {SILK_TOUCH, UNBREAKING}; }

    @Override
    public String toString() { return "Enchantment[" + key + "]"; }
}
