// Stand-in for Minecraft's HolderLookup: the server's registries, looked up by registry key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
	interface Provider {
		HolderGetter lookupOrThrow(ResourceKey registryKey);
	}
}
