/* Stand-in for the Bukkit server API: equipment slots. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
