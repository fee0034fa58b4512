/* Stand-in for the Bukkit server API: a recipe that cooks in a smoker. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmokingRecipe extends CookingRecipe<SmokingRecipe> {
    public SmokingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, int cookingTime) {
        super(key, result, input, cookingTime);
    }
}
