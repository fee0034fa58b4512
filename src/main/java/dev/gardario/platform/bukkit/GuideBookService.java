/*
 * Builds every guide book once, at construction: a full book under the empty key and one book per
 * catalog topic. The guide subcommand then serves copies of them. A topic, after alias rewriting,
 * opens a copy for reading, and give puts a copy of the full book in the player's inventory. Tab
 * completion offers give and the topic names. The cached books are never rebuilt, so only a newly
 * built service sees a changed catalog.
 */
package dev.gardario.platform.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

final class GuideBookService {
    private final MachineGuideCatalog catalog;
    private final Map<String, ItemStack> books;

    GuideBookService(MachineConfiguration machines, ServerSettings operations) {
        catalog = new MachineGuideCatalog(machines, operations);
        Map<String, ItemStack> values = new LinkedHashMap<>();
        // The empty key holds the book made with no chapter, which bare /arw guide and give both
        // use; the linked map keeps it ahead of the topics.
        values.put("", create(null));
        for (String name : catalog.topics()) {
            values.put(name, create(name));
        }
        books = Collections.unmodifiableMap(values);
    }

    private ItemStack create(String chapter) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();
        // setTitle returns false when it rejects the title, so construction fails here instead of
        // producing an untitled book.
        if (!meta.setTitle(catalog.title(chapter))) {
            throw new IllegalStateException("Invalid guide title");
        }
        meta.setAuthor("Amethyst Runeworks");
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        meta.setLore(java.util.List.of("Machine blueprints and basics",
                "Refresh with /arw guide give"));
        item.setItemMeta(GuideBookComponents.apply(meta, catalog.bookPages(chapter)));
        return item;
    }

    boolean command(CommandSender sender, String[] args) {
        if (args.length > 2) {
            usage(sender);
            return true;
        }
        // args[0] is the subcommand word itself, and only args[1] names a topic, lowercased;
        // without args[1] the empty topic picks the full book.
        String topic = args.length == 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        // Aliases become catalog topic names before lookup, e.g. tesla becomes magma-tower, but
        // complete() does not suggest them.
        topic = switch (topic) {
            case "farmer" -> "harvester";
            case "tesla", "tesla-tower" -> "magma-tower";
            case "magma" -> "magma-tower";
            case "lightning" -> "lightning-tower";
            case "furnace" -> "blast-furnace";
            case "timber" -> "lumber";
            case "incubator" -> "crystal-incubator";
            default -> topic;
        };
        boolean give = topic.equals("give");
        if (!give && !books.containsKey(topic)) {
            usage(sender);
            return true;
        }
        if (sender instanceof Player player) {
            ItemStack item = books.get(give ? "" : topic).clone();
            if (give) {
                // addItem returns the stacks that did not fit, so a non-empty map means the book
                // was not stored.
                if (!player.getInventory().addItem(item).isEmpty()) {
                    player.sendMessage("Your inventory is full. Use /arw guide to read without carrying a book.");
                } else {
                    player.sendMessage("Amethyst Runeworks Guide added to your inventory.");
                }
            } else {
                player.openBook(item);
            }
            return true;
        }
        sender.sendMessage("Open the guide in game with /arw guide, or /arw guide give for a copy.");
        return true;
    }

    java.util.List<String> complete(String input) {
        java.util.List<String> values = new ArrayList<>(catalog.topics());
        values.addFirst("give");
        String value = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(candidate -> candidate.startsWith(value)).toList();
    }

    private void usage(CommandSender sender) {
        sender.sendMessage("Use /arw guide [give|" + String.join("|", catalog.topics()) + "].");
    }
}
