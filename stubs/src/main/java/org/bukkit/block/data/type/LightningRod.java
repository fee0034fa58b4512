/* Stand-in for the Bukkit server API: lightning rod data. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Waterlogged;

public interface LightningRod extends Directional, Waterlogged, Powerable {
}
