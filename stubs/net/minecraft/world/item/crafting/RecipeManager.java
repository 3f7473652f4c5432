// Stand-in for Minecraft's RecipeManager: the loaded recipes, which the mod replaces through the
// recipes field, and the registries they were read with.
package net.minecraft.world.item.crafting;

import java.util.Collection;

import net.minecraft.core.HolderLookup;

public class RecipeManager {
	private final HolderLookup.Provider registries;
	private RecipeMap recipes;

	public RecipeManager(HolderLookup.Provider registries, RecipeMap recipes) {
		this.registries = registries;
		this.recipes = recipes;
	}

	public Collection<RecipeHolder> getRecipes() {
		return recipes.values();
	}
}
