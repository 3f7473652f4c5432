// Stand-in for Minecraft's HolderGetter: one registry's tags.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.tags.TagKey;

public interface HolderGetter {
	Optional<HolderSet> get(TagKey tag);
}
