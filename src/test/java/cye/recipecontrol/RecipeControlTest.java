package cye.recipecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.server.Main;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

/** Each thing the mod does, driven through the stand-in server as the game joins it. */
class RecipeControlTest {
	@TempDir
	static Path gameDir;

	/** The mod subscribes on a static bus, so it is constructed once. */
	@BeforeAll
	static void start() throws Exception {
		Main.start(gameDir);
		write("data/minecraft/recipe/stick.json", recipe("minecraft:stick", "[[\"minecraft:oak_planks\", \"minecraft:tnt\"]]"));
		write("data/minecraft/recipe/torch.json", recipe("minecraft:torch", "[\"minecraft:coal\", \"minecraft:stick\"]"));
		write("data/minecraft/recipe/tnt.json", recipe("minecraft:tnt", "[\"minecraft:gunpowder\", \"minecraft:sand\"]"));
		write("data/minecraft/recipe/tnt_minecart.json",
				recipe("minecraft:tnt_minecart", "[\"#minecraft:explosives\", \"minecraft:minecart\"]"));
		write("data/minecraft/tags/item/explosives.json", "{\"values\": [\"minecraft:tnt\"]}");
	}

	@Test
	void startAddsOneListenerAndWritesTheReportInTheGameFolder() throws IOException {
		Files.deleteIfExists(gameDir.resolve(RecipeControl.REPORT));
		AddServerReloadListenersEvent event = reload(null);
		assertEquals(List.of("cye_recipe_control:apply"), event.listeners().keySet().stream().map(String::valueOf).toList());
		assertTrue(Files.exists(gameDir.resolve(RecipeControl.REPORT)));
	}

	@Test
	void recipeChangesEditAddRemoveAndReportFailures() throws IOException {
		String edit = recipe("minecraft:stick", "[\"minecraft:bamboo\"]");
		Map<String, JsonElement> recipes = recipes(reload("{\"recipes\": {"
				+ "\"minecraft:stick\": {\"recipe\": " + edit + "},"
				+ "\"test:new\": {\"recipe\": " + recipe("test:new", "[\"minecraft:dirt\"]") + "},"
				+ "\"minecraft:torch\": {\"status\": \"removed\"},"
				+ "\"test:no_type\": {\"recipe\": {\"result\": {\"id\": \"minecraft:dirt\"}}},"
				+ "\"Bad Id\": {\"recipe\": " + edit + "}}}"));
		assertEquals(List.of("minecraft:stick", "minecraft:tnt", "minecraft:tnt_minecart", "test:new"),
				List.copyOf(recipes.keySet()));
		assertEquals(JsonParser.parseString(edit), recipes.get("minecraft:stick"));
		List<String> report = report();
		assertTrue(report.get(1).startsWith("змінено 1, додано 1, прибрано 1, помилок 2, перевірено 3/3"), report.get(1));
		assertTrue(report.containsAll(List.of("E minecraft:stick", "N test:new", "- minecraft:torch")), report.toString());
		assertTrue(report.stream().anyMatch(line -> line.startsWith("! test:no_type — ")), report.toString());
		assertTrue(report.stream().anyMatch(line -> line.startsWith("! Bad Id — ")), report.toString());
	}

	@Test
	void bannedItemsRemoveResultsAndTagOnlySlots() throws IOException {
		Map<String, JsonElement> recipes = recipes(reload("{\"disabled_items\": [\"minecraft:tnt\"]}"));
		assertEquals(List.of("minecraft:stick", "minecraft:tnt_minecart", "minecraft:torch"), List.copyOf(recipes.keySet()));

		recipes = recipes(reload("{\"recipes\": {\"minecraft:torch\": {\"recipe\": " + recipe("minecraft:tnt", "[]") + "}},"
				+ "\"disabled_items\": {\"minecraft:tnt\": {\"ingredients\": true}}}"));
		assertEquals(List.of("minecraft:stick", "minecraft:torch"), List.copyOf(recipes.keySet()));
		assertTrue(report().contains("x minecraft:tnt — прибрано рецептів: 2 (результат і інгредієнт)"), report().toString());
	}

	@Test
	void reportSaysNoChangesForNoConfigAndForBrokenJson() throws IOException {
		for (String config : new String[] { null, "{\"recipes\": " }) {
			reload(config);
			assertTrue(report().get(1).startsWith("змін немає"), report().toString());
		}
	}

	@Test
	void recipeListHoldsSortedIdsAndTypes() throws IOException {
		reload("{\"recipes\": {\"minecraft:torch\": {\"status\": \"disabled\"},"
				+ "\"a:first\": {\"recipe\": {\"type\": \"a:kind\", \"result\": \"minecraft:dirt\"}}}}");
		assertEquals(List.of("a:first\ta:kind", "minecraft:stick\tminecraft:crafting_shapeless",
						"minecraft:tnt\tminecraft:crafting_shapeless", "minecraft:tnt_minecart\tminecraft:crafting_shapeless"),
				Files.readAllLines(gameDir.resolve(RecipeControl.LIST)));
	}

	@Test
	void exportHoldsTheRecipesFromBeforeTheChangesUnlessTurnedOff() throws Exception {
		Path export = gameDir.resolve(Export.FILE);
		String config = "{\"recipes\": {\"minecraft:torch\": {\"status\": \"removed\"},"
				+ "\"test:new\": {\"recipe\": " + recipe("test:new", "[]") + "}}";
		awaitExport();
		Files.deleteIfExists(export);
		reload(config + "}");
		awaitExport();
		Map<?, ?> exported = (Map<?, ?>) ((Map<?, ?>) Json.parse(Files.readString(export))).get("recipes");
		assertEquals(List.of("minecraft:stick", "minecraft:tnt", "minecraft:tnt_minecart", "minecraft:torch"),
				List.copyOf(exported.keySet()));
		assertEquals(Json.parse(recipe("minecraft:torch", "[\"minecraft:coal\", \"minecraft:stick\"]")),
				((Map<?, ?>) exported.get("minecraft:torch")).get("recipe"));

		Files.delete(export);
		reload(config + ", \"export\": false}");
		awaitExport();
		assertFalse(Files.exists(export));
	}

	private static String recipe(String result, String ingredients) {
		return "{\"type\": \"minecraft:crafting_shapeless\", \"ingredients\": " + ingredients
				+ ", \"result\": {\"id\": \"" + result + "\"}}";
	}

	private static void write(String path, String text) throws IOException {
		Files.createDirectories(gameDir.resolve(path).getParent());
		Files.writeString(gameDir.resolve(path), text);
	}

	/** Writes the config (none for null) and runs one data reload. */
	private static AddServerReloadListenersEvent reload(String config) throws IOException {
		Files.deleteIfExists(gameDir.resolve(RecipeControl.CONFIG));
		if (config != null) {
			write(RecipeControl.CONFIG, config);
		}
		return Main.reload(gameDir);
	}

	/** The recipes in the manager after the reload, by id. */
	private static Map<String, JsonElement> recipes(AddServerReloadListenersEvent event) {
		Map<String, JsonElement> recipes = new TreeMap<>();
		for (RecipeHolder holder : event.getServerResources().getRecipeManager().getRecipes()) {
			recipes.put(holder.id().location().toString(), ((Recipe.Stored) holder.value()).json());
		}
		return recipes;
	}

	private static List<String> report() throws IOException {
		return Files.readAllLines(gameDir.resolve(RecipeControl.REPORT));
	}

	/** The export runs on its own thread: a bounded wait for it. */
	private static void awaitExport() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("cye-recipe-control-export")) {
				thread.join(10_000);
			}
		}
	}
}
