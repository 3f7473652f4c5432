// Stand-in for Minecraft's RecipeMap: the recipe holders, given back as they were given.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RecipeMap {
	private final List<RecipeHolder> values = new ArrayList<>();

	private RecipeMap() {}

	public static RecipeMap create(Iterable<RecipeHolder> holders) {
		RecipeMap map = new RecipeMap();
		holders.forEach(map.values::add);
		return map;
	}

	public Collection<RecipeHolder> values() {
		return values;
	}
}
