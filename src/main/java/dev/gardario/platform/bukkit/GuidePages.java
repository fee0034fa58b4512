/*
 * Lays guide text out into book pages, measured by estimated pixel width. Callers add paragraphs,
 * entries and unbroken diagram blocks, then call finish() to collect the pages. Each page starts
 * with the title and a blank line, holds at most LINES lines and has its trailing blank lines
 * trimmed. width() decides word wrapping: it skips value annotations and counts icon tokens as
 * eight pixels.
 */
package dev.gardario.platform.bukkit;

import java.util.ArrayList;
import java.util.List;

final class GuidePages {
    /**
     * Pixel budget per line; LINES below is the number of lines per page, counting the two header
     * lines.
     */
    static final int WIDTH = 110;
    static final int LINES = 14;

    private final String title;
    private final List<String> pages = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();

    GuidePages(String title) {
        if (GuidePages.width(title) > WIDTH) {
            throw new IllegalArgumentException("Guide title too wide: " + title);
        }
        this.title = title;
        newPage();
    }

    void paragraph(String value) {
        entry(value);
        line("");
    }

    void entry(String value) {
        for (String line : GuidePages.wrap(value)) {
            line(line);
        }
    }

    void block(List<String> rows) {
        // WIDTH / 9 is 12 rows, and with the two header lines that is exactly LINES, so a block
        // that passes this check always fits on a fresh page and is never split.
        if (rows.size() > WIDTH / 9) {
            throw new IllegalArgumentException("Guide diagram too tall");
        }
        if (lines.size() + rows.size() > LINES) {
            finishPage();
        }
        for (String row : rows) {
            if (GuidePages.width(row) > WIDTH) {
                throw new IllegalArgumentException("Guide diagram too wide: " + row);
            }
            lines.add(row);
        }
    }

    List<String> finish() {
        // More than the two header lines means unsaved content; a builder with no content returns
        // no pages.
        if (lines.size() > 2) {
            finishPage();
        }
        return List.copyOf(pages);
    }

    private void line(String value) {
        if (lines.size() == LINES) {
            finishPage();
        }
        // Drops blank lines right after the header, so a paragraph break never starts a page.
        if (!value.isEmpty() || lines.size() > 2) {
            lines.add(value);
        }
    }

    private void newPage() {
        lines.clear();
        lines.add(title);
        lines.add("");
    }

    private void finishPage() {
        // Trims trailing blank lines and discards a page holding only the header before the next
        // page starts.
        while (lines.size() > 2 && lines.getLast().isEmpty()) {
            lines.removeLast();
        }
        if (lines.size() > 2) {
            pages.add(String.join("\n", lines));
        }
        newPage();
    }

    static List<String> wrap(String value) {
        List<String> out = new ArrayList<>();
        String line = "";
        // Leading whitespace yields an empty first token from split, hence the skip below.
        for (String word : value.split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            // Cuts a word wider than a line character by character; its last fragment stays as the
            // current line, so following words can join it.
            if (GuidePages.width(word) > WIDTH) {
                if (!line.isEmpty()) {
                    out.add(line);
                    line = "";
                }
                String part = "";
                for (char character : word.toCharArray()) {
                    if (GuidePages.width(part + character) > WIDTH) {
                        out.add(part);
                        part = "";
                    }
                    part += character;
                }
                line = part;
                continue;
            }
            String next = line.isEmpty() ? word : line + " " + word;
            if (GuidePages.width(next) > WIDTH) {
                out.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty()) {
            out.add(line);
        }
        return List.copyOf(out);
    }

    /**
     * Example: "Use it" counts 6+6+6 for Use, 4 for the space and 2+4 for it, 28 in all. An
     * annotation's digits add nothing; only its trailing icon token adds 8.
     */
    static int width(String value) {
        int width = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == GuideValue.START) {
                index = GuideValue.end(value, index);
                continue;
            }
            // Icon tokens and glyph characters count as eight pixels wide.
            if (GuideIcon.at(character) != null || character == '⧈' || character == '◎') {
                width += 8;
                continue;
            }
            width += switch (character) {
                case ' ' -> 4;
                case 'i', 'I', 't', '.', ',', ':', ';', '|', '!', '\'' -> character == 'I'
                        || character == 't' ? 4 : 2;
                case 'l' -> 3;
                case '`' -> 3;
                case '[', ']', '{', '}', '"', '(', ')', '*' -> 4;
                case '<', '>', 'f', 'k' -> 5;
                case '~', '@' -> 7;
                default -> 6;
            };
        }
        return width;
    }
}
