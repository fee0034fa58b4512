/* Stand-in for the Bukkit server API: cave vine data with berries. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface CaveVinesPlant extends BlockData {
    boolean isBerries();

    void setBerries(boolean berries);
}
