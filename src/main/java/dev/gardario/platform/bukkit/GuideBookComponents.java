/*
 * Builds book page JSON text components from guide pages and installs them into a book's metadata.
 * apply checks the page count and link targets, then serializes the given meta and replaces its
 * pages with the strings from json. It deserializes the result into a new BookMeta and throws
 * unless that new meta keeps every page. json splits the page text around each link, making an
 * underlined, coloured part with click and hover events for each one. append turns icon characters
 * into glyph or atlas sprite objects with hover text.
 */
package dev.gardario.platform.bukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.meta.BookMeta;

final class GuideBookComponents {
    private GuideBookComponents() {}

    static BookMeta apply(BookMeta metadata, List<GuideBookPage> pages) {
        // The 100-page cap matches the highest internal target that Link accepts.
        if (pages.isEmpty() || pages.size() > 100) {
            throw new IllegalArgumentException("Invalid guide page count");
        }
        for (GuideBookPage page : pages) {
            for (GuideBookPage.Link link : page.links()) {
                // Targets are 1-based page numbers; external links carry 0 and always pass.
                if (link.targetPage() > pages.size()) {
                    throw new IllegalArgumentException(
                        "Guide link target outside book");
                }
            }
        }
        // Copied so the map returned by serialize is not modified in place.
        Map<String, Object> data = new LinkedHashMap<>(metadata.serialize());
        // The == entry names the serializable type that ConfigurationSerialization should rebuild.
        data.put("==", "ItemMeta");
        data.put("pages", pages.stream().map(GuideBookComponents::json).toList());
        // The original metadata is left untouched; callers must use the returned instance.
        if (ConfigurationSerialization.deserializeObject(data) instanceof BookMeta rich
            && rich.getPageCount() == pages.size()) {
            return rich;
        }
        throw new IllegalStateException("Server could not retain native guide book pages");
    }

    static String json(String text) { return json(GuideBookPage.plain(text)); }

    static String json(GuideBookPage page) {
        // The limit counts characters of the source text, before icons are expanded into
        // components.
        if (page.text().length() > 1_024) {
            throw new IllegalArgumentException("Guide page exceeds text limit");
        }
        JsonArray extra = new JsonArray();
        int cursor = 0;
        for (GuideBookPage.Link link : page.links()) {
            // GuideBookPage keeps links ordered and non-overlapping, so cursor never moves
            // backwards and substring cannot fail here.
            append(extra, page.text().substring(cursor, link.start()));
            // An empty parent text holds the link span as children, so the colour, underline and
            // events apply to every plain run and icon inside it.
            JsonObject part = text("");
            JsonArray linkText = new JsonArray();
            append(linkText, page.text().substring(link.start(), link.end()));
            part.add("extra", linkText);
            part.addProperty("color", "#0055aa");
            part.addProperty("underlined", true);
            JsonObject action = new JsonObject();
            // A link without a URL jumps to a page of this book; otherwise it opens the URL.
            if (link.url() == null) {
                action.addProperty("action", "change_page");
                action.addProperty("page", link.targetPage());
            } else {
                action.addProperty("action", "open_url");
                action.addProperty("url", link.url());
            }
            part.add("click_event", action);
            part.add("hover_event", hover(link.hint()));
            extra.add(part);
            cursor = link.end();
        }
        // Adds the text after the last link, or the whole text when the page has no links.
        append(extra, page.text().substring(cursor));
        JsonObject root = text("");
        root.add("extra", extra);
        return root.toString();
    }

    /**
     * Consecutive ordinary characters are gathered into one text component, and each icon
     * character becomes a separate component.
     */
    private static void append(JsonArray extra, String text) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String hover = null;
            // Marker for an amount that is shown in the following icon's hover text.
            if (c == GuideValue.START) {
                // The icon character sits just after the marker's end, and i moves onto it so it
                // is rendered with the amount as its hover text instead of its plain label.
                int end = GuideValue.end(text, i);
                hover = GuideValue.hover(GuideIcon.at(text.charAt(end + 1)),
                    GuideValue.amount(text, i, end));
                i = end + 1;
                c = text.charAt(i);
            }
            GuideIcon icon = GuideIcon.at(c);
            if (icon == null) {
                plain.append(c);
            } else {
                flush(extra, plain);
                JsonObject object = new JsonObject();
                // An icon with a glyph is written as text; otherwise it is an atlas sprite with
                // its symbol as a text fallback.
                if (icon.glyph() != null) {
                    object.addProperty("text", icon.glyph());
                } else {
                    object.addProperty("object", "atlas");
                    object.addProperty("atlas", icon.atlas());
                    object.addProperty("sprite", icon.sprite());
                    object.add("fallback", text(String.valueOf(icon.symbol())));
                }
                object.addProperty("color", icon.color());
                object.add("hover_event", hover(hover == null ? icon.label() : hover));
                extra.add(object);
            }
        }
        flush(extra, plain);
    }

    private static JsonObject hover(String text) {
        JsonObject event = new JsonObject();
        event.addProperty("action", "show_text");
        event.add("value", text(text));
        return event;
    }

    private static void flush(JsonArray extra, StringBuilder plain) {
        // Empty runs add nothing, and the buffer is reset for the next run.
        if (!plain.isEmpty()) {
            extra.add(text(plain.toString()));
            plain.setLength(0);
        }
    }

    private static JsonObject text(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("text", text);
        return object;
    }
}
