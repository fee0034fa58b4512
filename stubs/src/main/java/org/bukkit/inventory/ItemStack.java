/* Stand-in for the Bukkit server API: a stack of items with optional metadata. */
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import stubserver.StubItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /**
     * A null stack fails here with NullPointerException, where Bukkit's copy constructor throws
     * IllegalArgumentException.
     */
    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        if (stack.meta != null) this.meta = stack.meta.clone();
    }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (meta != null) meta = StubItemMeta.convert(meta, type);
    }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** The meta's override when set, else the material's. */
    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean hasItemMeta() { return meta != null && !StubItemMeta.isEmpty(meta); }

    /** A copy of the metadata; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StubItemMeta.forType(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        meta = StubItemMeta.convert(itemMeta, type);
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta edited = getItemMeta();
        if (edited == null) return;
        edited.addEnchant(enchantment, level, true);
        meta = edited;
    }

    /** Same type and same metadata, whatever the amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        if (type != stack.type) return false;
        boolean mine = hasItemMeta(), theirs = stack.hasItemMeta();
        return mine == theirs && (!mine || meta.equals(stack.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.amount == amount && isSimilar(stack);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
