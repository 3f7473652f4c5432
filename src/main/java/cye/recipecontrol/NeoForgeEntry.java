/*
 * Starts the mod on NeoForge: reads the game version and game directory when the loader exposes
 * them, initializes RecipeControl with both, then subscribes to the reload-listener event.
 */
package cye.recipecontrol;

import java.nio.file.Path;

import net.neoforged.fml.common.Mod;

@Mod("cye_recipe_control")
public final class NeoForgeEntry {
	public NeoForgeEntry() {
		try {
			// Stays "?" when the version lookup fails, so initialization still runs.
			String mc = "?";
			try {
				Class<?> loader = Class.forName("net.neoforged.fml.loading.FMLLoader");
				Object versionInfo = loader.getMethod("versionInfo").invoke(null);
				mc = String.valueOf(versionInfo.getClass().getMethod("mcVersion").invoke(versionInfo));
			} catch (ReflectiveOperationException | RuntimeException ignored) {
			}

			// Stays null if the FMLPaths lookup fails.
			Path gameDir = null;
			try {
				Class<?> paths = Class.forName("net.neoforged.fml.loading.FMLPaths");
				Object key = ForgeEntry.enumConstant("net.neoforged.fml.loading.FMLPaths", "GAMEDIR");
				gameDir = (Path) paths.getMethod("get").invoke(key);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
			}

			RecipeControl.init("neoforge", mc, gameDir, NeoForgeEntry.class.getClassLoader());
			// The newer event name is listed first; the older one is used only where the newer
			// class is absent.
			ForgeEvents.register(
					"net.neoforged.neoforge.common.NeoForge",
					"net.neoforged.bus.api.EventPriority",
					"net.neoforged.neoforge.event.AddServerReloadListenersEvent",
					"net.neoforged.neoforge.event.AddReloadListenerEvent");
		} catch (Throwable t) {
			// Any failure is reported here instead of being thrown out of the mod constructor.
			RecipeControl.fail("не вдалося запуститися на NeoForge", t);
		}
	}
}
