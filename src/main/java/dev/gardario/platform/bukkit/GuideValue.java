/*
 * Builds and parses inline value annotations of the form START, decimal amount, END, icon token.
 * width() and fallback() skip each annotation as one unit, and hover() turns one into resonance
 * text.
 */
package dev.gardario.platform.bukkit;

final class GuideValue {
    static final char START = 0xe200;
    static final char END = 0xe201;

    private GuideValue() {
    }

    static String energy(int amount) {
        return annotated(GuideIcon.ENERGY, amount);
    }

    static String fuel(GuideIcon fuel, int resonance) {
        return annotated(fuel, resonance);
    }

    private static String annotated(GuideIcon icon, int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("negative resonance");
        }
        return "" + START + amount + END + icon.token();
    }

    static int end(String value, int start) {
        int end = value.indexOf(END, start + 1);
        // Accepts only when END exists and is directly followed by an icon token. It returns END's
        // index, so callers resume at that token.
        if (end < 0 || end + 1 >= value.length() || GuideIcon.at(value.charAt(end + 1)) == null) {
            throw new IllegalArgumentException("Malformed guide value annotation");
        }
        return end;
    }

    static int amount(String value, int start, int end) {
        try {
            return Integer.parseInt(value.substring(start + 1, end));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Malformed guide value", exception);
        }
    }

    /**
     * e.g. ITEM_COAL with 80 gives "coal: 80 resonance", and ENERGY with 40 gives "40 resonance".
     */
    static String hover(GuideIcon icon, int resonance) {
        String prefix = icon == GuideIcon.ENERGY ? "" : icon.label() + ": ";
        return prefix + resonance + " resonance";
    }
}
