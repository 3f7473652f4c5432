// Stand-in for Minecraft's Registries: the keys of the item and recipe registries.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
	private static final ResourceLocation ROOT = ResourceLocation.tryParse("minecraft:root");
	public static final ResourceKey ITEM = new ResourceKey(ROOT, ResourceLocation.tryParse("minecraft:item"));
	public static final ResourceKey RECIPE = new ResourceKey(ROOT, ResourceLocation.tryParse("minecraft:recipe"));

	private Registries() {}
}
