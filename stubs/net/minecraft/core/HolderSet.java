// Stand-in for Minecraft's HolderSet: the entries of a tag.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

public final class HolderSet {
	private final List<Holder> holders;

	public HolderSet(List<Holder> holders) {
		this.holders = holders;
	}

	public Stream<Holder> stream() {
		return holders.stream();
	}
}
