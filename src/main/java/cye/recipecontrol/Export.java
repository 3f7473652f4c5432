package cye.recipecontrol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the recipes as they were before the changes to export.json, in the config's own shape,
 * so that an entry can be copied into cye-recipe-control.json and edited there.
 */
final class Export {
	static final String FILE = "config/cye-recipe-control/export.json";

	private Export() {}

	/**
	 * Nothing is written when the config says "export": false or the recipes could not be read.
	 * The thread is not a daemon, so a server that stops at once still gets the whole file.
	 */
	static void start(Object recipeManager, List<Object> base, Object context) {
		if (base == null || !RecipeControl.readConfig().export()) {
			return;
		}
		new Thread(() -> write(base, context), "cye-recipe-control-export").start();
	}

	private static void write(List<Object> base, Object context) {
		int gen = RecipeControl.generation();
		// sorted by id
		Map<String, String> recipes = new TreeMap<>();
		int skipped = 0;
		String firstReason = null;
		for (Object holder : base) {
			String id = null;
			try {
				id = RecipeControl.idOf(holder, gen);
				Object recipe = gen == 1 ? holder : RecipeControl.call(holder, RecipeControl.HOLDER, "value");
				String json = RecipeControl.encodeRaw(recipe, context);
				if (json == null) {
					throw new IllegalStateException("кодек не закодував рецепт");
				}
				recipes.put(id, json);
			} catch (ReflectiveOperationException | RuntimeException e) {
				skipped++;
				if (firstReason == null) {
					firstReason = id + ": " + RecipeControl.message(e);
				}
			}
		}
		StringBuilder out = new StringBuilder("{\"recipes\": {");
		String separator = "\n";
		for (Map.Entry<String, String> e : recipes.entrySet()) {
			out.append(separator).append(Json.stringify(e.getKey()))
					.append(": {\"recipe\": ").append(e.getValue()).append('}');
			separator = ",\n";
		}
		out.append("\n}}\n");
		Path file = RecipeControl.gameDir.resolve(FILE);
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, out, StandardCharsets.UTF_8);
			RecipeControl.log("експорт: записано рецептів: " + recipes.size() + " у " + file
					+ (skipped > 0 ? ", пропущено " + skipped + " (перший: " + firstReason + ")" : ""));
		} catch (IOException | RuntimeException e) {
			RecipeControl.log("експорт: не вдалося записати " + file + ": " + RecipeControl.message(e));
		}
	}
}
