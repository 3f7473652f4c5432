// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
	/** null for an id that is not namespace:path. */
	public static ResourceLocation tryParse(String id) {
		if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			return null;
		}
		int colon = id.indexOf(':');
		return new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
