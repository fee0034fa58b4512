/* Stand-in for the Bukkit server API: piston data. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Piston extends Directional {
    boolean isExtended();

    void setExtended(boolean extended);
}
