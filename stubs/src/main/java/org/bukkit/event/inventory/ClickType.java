/* Stand-in for the Bukkit server API: how a slot was clicked. */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, DOUBLE_CLICK;

    public boolean isLeftClick() { return this == LEFT || this == SHIFT_LEFT || this == DOUBLE_CLICK; }

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
}
