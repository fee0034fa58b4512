/* Stand-in for the Bukkit server API: a display entity. */
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setViewRange(float range);

    void setShadowRadius(float radius);

    void setDisplayWidth(float width);

    void setDisplayHeight(float height);

    void setBrightness(Brightness brightness);

    final class Brightness {
        /**
         * The levels are checked but not kept, and this stub has no getters, unlike Bukkit's
         * Brightness.
         */
        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("Light levels must be 0-15");
            }
        }
    }
}
