/* Stand-in for the Bukkit server API: a recipe that cooks in a blast furnace. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class BlastingRecipe extends CookingRecipe<BlastingRecipe> {
    public BlastingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, int cookingTime) {
        super(key, result, input, cookingTime);
    }
}
