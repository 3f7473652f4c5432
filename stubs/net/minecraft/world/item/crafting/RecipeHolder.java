// Stand-in for Minecraft's RecipeHolder: a recipe with its id.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder(ResourceKey id, Recipe value) {}
