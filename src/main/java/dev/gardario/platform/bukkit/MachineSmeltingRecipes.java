/*
 * Indexes the server's furnace recipes by input material and finds the smelting result for an
 * item, multiplied by the blast furnace yield rule. refresh rebuilds the index from Bukkit's
 * recipe iterator when the object is built and again on every ServerLoadEvent. The new map
 * replaces the old one in a single assignment, so find always reads a complete index.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.furnace.BlastFurnaceRules;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

final class MachineSmeltingRecipes implements Listener {
    /**
     * key is the recipe's namespaced key as text; result is a fresh clone with the multiplied
     * amount.
     */
    record Match(String key, ItemStack result) {}

    private Map<Material, List<FurnaceRecipe>> furnaceRecipes = Map.of();

    MachineSmeltingRecipes() {
        refresh();
    }

    void refresh() {
        Map<Material, List<FurnaceRecipe>> candidates =
                new EnumMap<>(Material.class);
        Bukkit.recipeIterator().forEachRemaining(recipe -> {
            if (recipe instanceof FurnaceRecipe furnace) {
                RecipeChoice input = furnace.getInputChoice();
                // A material choice lists its materials directly; an exact choice is reduced to
                // its distinct item types, and the exact match is tested later in find.
                List<Material> materials = input instanceof RecipeChoice.MaterialChoice materialChoice
                        ? materialChoice.getChoices()
                        : ((RecipeChoice.ExactChoice) input).getChoices().stream()
                                .map(ItemStack::getType)
                                .distinct()
                                .toList();
                for (Material material : materials) {
                    candidates.computeIfAbsent(
                            material, ignored -> new ArrayList<>()).add(furnace);
                }
            }
        });
        // Lists and map are made immutable before being published to find.
        candidates.replaceAll((ignored, value) -> List.copyOf(value));
        furnaceRecipes = Map.copyOf(candidates);
    }

    Match find(ItemStack input) {
        // A null or empty stack has no match.
        if (input == null || input.getAmount() < 1) {
            return null;
        }
        for (FurnaceRecipe recipe
                : furnaceRecipes.getOrDefault(input.getType(), List.of())) {
            if (recipe.getInputChoice().test(input)) {
                ItemStack result = recipe.getResult().clone();
                // The multiplier is looked up by the material key without its namespace, e.g.
                // "raw_iron"; a result of 1 with a multiplier of 2 gives 2, and multiplyExact
                // throws rather than wrapping on overflow.
                int multiplier = BlastFurnaceRules.multiplier(
                        input.getType().getKey().getKey());
                result.setAmount(Math.multiplyExact(
                        result.getAmount(), multiplier));
                return new Match(recipe.getKey().toString(), result);
            }
        }
        return null;
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        refresh();
    }
}
