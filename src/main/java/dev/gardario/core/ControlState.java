/*
 * Control block state, where only ON lets a machine do work.
 */
package dev.gardario.core;

public enum ControlState {
    ON, OFF, UNAVAILABLE;

    public boolean permitsWork() { return this == ON; }
}
