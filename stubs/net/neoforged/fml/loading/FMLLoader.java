// Stand-in for the NeoForge loader's FMLLoader, with only the game version that the mod reads.
package net.neoforged.fml.loading;

public final class FMLLoader {
	private FMLLoader() {}

	public static VersionInfo versionInfo() {
		return new VersionInfo("1.21.4");
	}

	public record VersionInfo(String mcVersion) {}
}
