package dev.gardario.items;

/** Push exports; Pull imports; Auto relays; Off pauses. */
public enum ItemPortMode {
    AUTO,
    PUSH,
    PULL,
    OFF
}
