/* Stand-in for the Bukkit server API: sound categories. */
package org.bukkit;

public enum SoundCategory { BLOCKS }
