package dev.gardario.harvester;

import java.util.Locale;

/** The planting and harvesting modes of the automatic harvester. */
public enum HarvesterMode {
    AUTO,
    REPLANT,
    HARVEST_ONLY;

    public boolean replants() {
        // REPLANT and AUTO both replant.
        return this != HARVEST_ONLY;
    }

    /** Only automatic mode plants from the input. */
    public boolean plantsFromInput() {
        return this == AUTO;
    }

    public String label() {
        return this == HARVEST_ONLY ? "harvest only" : name().toLowerCase(Locale.ROOT);
    }

    /** Loads a saved mode, mapping crop-specific saved values to automatic mode. */
    public static HarvesterMode fromSaved(String saved) {
        // Legacy crop names and "-" load as AUTO. Any other unknown string makes valueOf throw,
        // and a null string throws before matching.
        return switch (saved) {
            case "WHEAT", "CARROT", "POTATO", "BEETROOT", "NETHER_WART",
                    "TORCHFLOWER", "-" -> AUTO;
            default -> valueOf(saved);
        };
    }
}
