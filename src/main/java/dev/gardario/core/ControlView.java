/*
 * Looks up a control block's state from a position and facing; lambda-friendly.
 */
package dev.gardario.core;

@FunctionalInterface
public interface ControlView { ControlState stateAt(BlockPos position, HorizontalFacing facing); }
