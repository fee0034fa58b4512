/* Stand-in for the Bukkit server API: an invisible entity that catches clicks. */
package org.bukkit.entity;

public interface Interaction extends Entity {
    void setInteractionWidth(float width);

    void setInteractionHeight(float height);

    void setResponsive(boolean responsive);
}
