// Stand-in for the Minecraft server's entry point, not the game: it plays the host's part for the
// mod. It points the game folder at its argument, constructs the mod's @Mod class as the NeoForge
// loader does, then runs one data reload of the data packs under <gameDir>/data.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

public final class Main {
	/** The mod's @Mod class, which the loader finds in the mod's jar. */
	private static final String MOD_CLASS = "cye.recipecontrol.NeoForgeEntry";

	private Main() {}

	/** args[0]: the game folder. */
	public static void main(String[] args) throws Exception {
		Path gameDir = Path.of(args.length > 0 ? args[0] : ".");
		start(gameDir);
		reload(gameDir);
	}

	public static void start(Path gameDir) throws ReflectiveOperationException {
		FMLPaths.GAMEDIR.set(gameDir);
		Class<?> mod = Class.forName(MOD_CLASS);
		System.out.println("[сервер] мод " + mod.getAnnotation(Mod.class).value());
		mod.getConstructor().newInstance();
	}

	/**
	 * One data reload: reads the recipes and item tags under gameDir/data, posts the reload event
	 * and runs each listener added to it.
	 */
	public static AddServerReloadListenersEvent reload(Path gameDir) throws IOException {
		List<RecipeHolder> recipes = new ArrayList<>();
		Map<ResourceLocation, HolderSet> tags = new HashMap<>();
		Path data = gameDir.resolve("data");
		List<Path> namespaces = List.of();
		if (Files.isDirectory(data)) {
			try (Stream<Path> list = Files.list(data)) {
				namespaces = list.sorted().toList();
			}
		}
		for (Path namespace : namespaces) {
			read(namespace, "recipe", (id, json) -> {
				DataResult<Recipe> recipe = Recipe.CODEC.parse(JsonOps.INSTANCE, json);
				recipes.add(new RecipeHolder(ResourceKey.create(Registries.RECIPE, id), recipe.result().orElseThrow(
						() -> new IllegalArgumentException(recipe.error().get().message()))));
			});
			read(namespace, "tags/item", (id, json) -> {
				List<Holder> items = new ArrayList<>();
				json.getAsJsonObject().getAsJsonArray("values").forEach(item -> items.add(new Holder(item.getAsString())));
				tags.put(id, new HolderSet(items));
			});
		}
		HolderLookup.Provider registries = key -> {
			if (!key.equals(Registries.ITEM)) {
				throw new IllegalStateException("немає реєстру " + key.location());
			}
			return tag -> Optional.ofNullable(tags.get(tag.location()));
		};
		RecipeManager recipeManager = new RecipeManager(registries, RecipeMap.create(recipes));
		AddServerReloadListenersEvent event = new AddServerReloadListenersEvent(
				new ReloadableServerResources(recipeManager), registries);
		NeoForge.EVENT_BUS.post(event);
		PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
		Executor executor = Runnable::run;
		for (PreparableReloadListener listener : event.listeners().values()) {
			System.out.println("[сервер] перезавантаження: " + listener.getName());
			listener.reload(barrier, executor, executor).join();
		}
		System.out.println("[сервер] рецептів завантажено: " + recipes.size()
				+ ", після перезавантаження: " + recipeManager.getRecipes().size());
		return event;
	}

	/** Reads every .json file under namespace/folder, with the id namespace:path; skips what it cannot read. */
	private static void read(Path namespace, String folder, BiConsumer<ResourceLocation, JsonElement> reader) throws IOException {
		Path root = namespace.resolve(folder);
		if (!Files.isDirectory(root)) {
			return;
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(file -> file.toString().endsWith(".json")).sorted().toList();
		}
		for (Path file : files) {
			String path = root.relativize(file).toString().replace(File.separatorChar, '/');
			String id = namespace.getFileName() + ":" + path.substring(0, path.length() - ".json".length());
			try {
				ResourceLocation location = ResourceLocation.tryParse(id);
				if (location == null) {
					throw new IllegalArgumentException("неправильний id " + id);
				}
				reader.accept(location, JsonParser.parseString(Files.readString(file)));
			} catch (IOException | RuntimeException e) {
				System.out.println("[сервер] не вдалося прочитати " + file + ": " + e.getMessage());
			}
		}
	}
}
