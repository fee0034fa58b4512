/*
 * Classifies a block for the cable checks; ItemSystemGraph gives up when it meets UNLOADED.
 */
package dev.gardario.items;

public enum ItemCableKind {
    LAPIS,
    CONTAINER,
    CRYSTAL,
    AIR,
    BLOCKED,
    UNLOADED
}
