/* Stand-in for the Bukkit server API: what a recipe accepts as input. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    RecipeChoice clone();

    @Override
    boolean test(ItemStack item);

    /** Accepts any stack of the listed materials. */
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(Material... choices) { this(Arrays.asList(choices)); }

        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            // Only an empty list is refused; Bukkit also rejects null and air materials.
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }

        public List<Material> getChoices() { return List.copyOf(choices); }

        @Override
        public MaterialChoice clone() { return new MaterialChoice(choices); }

        @Override
        public boolean equals(Object other) { return other instanceof MaterialChoice that && that.choices.equals(choices); }

        @Override
        public int hashCode() { return choices.hashCode(); }

        @Override
        public String toString() { return "MaterialChoice{choices=" + choices + "}"; }
    }

    /** Accepts stacks similar to one of the listed stacks, metadata included. */
    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>();
            for (ItemStack choice : choices) this.choices.add(choice.clone());
        }

        @Override
        public boolean test(ItemStack item) {
            for (ItemStack choice : choices) {
                if (choice.isSimilar(item)) return true;
            }
            return false;
        }

        public List<ItemStack> getChoices() { return List.copyOf(choices); }

        @Override
        public ExactChoice clone() { return new ExactChoice(choices); }

        @Override
        public String toString() { return "ExactChoice{choices=" + choices + "}"; }
    }
}
