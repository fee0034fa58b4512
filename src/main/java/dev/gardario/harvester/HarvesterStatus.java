package dev.gardario.harvester;

/** The externally observable state of the harvester controller. */
public enum HarvesterStatus {
    /**
     * Adding or reordering constants changes their ordinal() values.
     */
    INVALID,
    UNCLAIMED,
    PAUSED,
    NO_TOOL,
    NO_POWER,
    OUTPUT_FULL,
    NO_REPLANT,
    NO_SEED,
    WAITING_FOR_CROP,
    PLANTING,
    PREPARING_SOIL,
    RUNNING,
    PROTECTION_UNAVAILABLE,
    ERROR
}
