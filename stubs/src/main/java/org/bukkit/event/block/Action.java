/* Stand-in for the Bukkit server API: what a player did in an interact event. */
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
