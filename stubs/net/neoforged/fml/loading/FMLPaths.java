// Stand-in for the NeoForge loader's FMLPaths: the game folder, which the stand-in server sets.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR;

	private Path path;

	public Path get() {
		return path;
	}

	public void set(Path path) {
		this.path = path;
	}
}
