/*
 * Looks up which block kind sits at a position; usable as a lambda.
 */
package dev.gardario.core;

@FunctionalInterface
public interface BlockView { BlockKind kindAt(BlockPos position); }
