/* Stand-in for the Bukkit server: item text for the console, e.g. {@code oak_log*16}. */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class Items {
    private Items() {}

    /**
     * Parses {@code name[*amount][+silk_touch][+unbreaking=3]}; the name may carry {@code minecraft:}.
     */
    public static ItemStack parse(String text) {
        String[] parts = text.trim().split("\\+");
        String[] head = parts[0].split("\\*");
        Material type = Material.matchMaterial(head[0]);
        if (type == null || !type.isItem()) throw new IllegalArgumentException("Unknown item: " + head[0]);
        ItemStack item = new ItemStack(type, head.length > 1 ? Integer.parseInt(head[1]) : 1);
        for (int i = 1; i < parts.length; i++) {
            String[] enchant = parts[i].split("=");
            Enchantment enchantment = Enchantment.getByKey(org.bukkit.NamespacedKey.fromString(enchant[0].toLowerCase(Locale.ROOT)));
            if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment: " + enchant[0]);
            item.addUnsafeEnchantment(enchantment, enchant.length > 1 ? Integer.parseInt(enchant[1]) : 1);
        }
        return item;
    }

    /** Several items separated by spaces or commas. */
    public static List<ItemStack> parseAll(String text) {
        List<ItemStack> items = new ArrayList<>();
        for (String part : text.trim().split("[ ,]+")) if (!part.isEmpty()) items.add(parse(part));
        return items;
    }

    public static String format(ItemStack item) {
        if (item == null) return "air";
        StringBuilder text = new StringBuilder(item.getType().getKey().getKey());
        if (item.getAmount() != 1) text.append('*').append(item.getAmount());
        item.getEnchantments().forEach((enchantment, level) ->
                text.append('+').append(enchantment.getKey().getKey()).append(level == 1 ? "" : "=" + level));
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null) {
            if (meta.hasDisplayName()) text.append(" \"").append(meta.getDisplayName()).append('"');
            if (meta instanceof Damageable damage && damage.hasDamage()) text.append(" damage=").append(damage.getDamage());
        }
        return text.toString();
    }
}
