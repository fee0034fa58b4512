/*
 * Classifies a block for the cable and graph checks: amethyst base, crystal, air, obstruction or
 * unloaded.
 */
package dev.gardario.network;

public enum CableBlockKind {
    AMETHYST,
    CRYSTAL,
    AIR,
    BLOCKED,
    UNLOADED
}
