/* Stand-in for the Bukkit server API: a furnace-like recipe. */
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private RecipeChoice ingredient;
    private int cookingTime;

    /**
     * Bukkit also takes a float experience before the cooking time; this stub keeps none.
     */
    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, int cookingTime) {
        this.key = key;
        this.output = new ItemStack(result);
        this.ingredient = input;
        this.cookingTime = cookingTime;
    }

    public NamespacedKey getKey() { return key; }

    public ItemStack getResult() { return output.clone(); }

    public RecipeChoice getInputChoice() { return ingredient.clone(); }

    public int getCookingTime() { return cookingTime; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + key + ": " + ingredient + " -> " + output + "]"; }
}
