/* Stand-in for the Bukkit server API: a recipe that smelts in a furnace. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class FurnaceRecipe extends CookingRecipe<FurnaceRecipe> {
    public FurnaceRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, int cookingTime) {
        super(key, result, input, cookingTime);
    }
}
