/*
 * Names a slot role; FurnacePortSettings accepts every role except STORAGE.
 */
package dev.gardario.items;

public enum ItemFlow {
    STORAGE,
    INPUT,
    OUTPUT,
    FUEL
}
