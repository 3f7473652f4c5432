// Stand-in for Minecraft's ResourceKey: an id within a registry.
package net.minecraft.resources;

public record ResourceKey(ResourceLocation registry, ResourceLocation location) {
	public static ResourceKey create(ResourceKey registryKey, ResourceLocation location) {
		return new ResourceKey(registryKey.location(), location);
	}
}
