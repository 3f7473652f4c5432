// Stand-in for Minecraft's Holder: a registry entry, known by its id.
package net.minecraft.core;

public final class Holder {
	private final String name;

	public Holder(String name) {
		this.name = name;
	}

	public String getRegisteredName() {
		return name;
	}
}
