// Stand-in for Minecraft's Recipe. Its one recipe class, Stored, keeps the JSON it was read from;
// CODEC reads any JSON object with a string "type" and a "result" into it, and writes it back.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

public interface Recipe {
	Codec<Recipe> CODEC = new Codec<>() {
		@Override
		public DataResult<Recipe> parse(JsonOps ops, JsonElement input) {
			if (!(input instanceof JsonObject json)) {
				return DataResult.error("рецепт не є об'єктом JSON");
			}
			if (!json.has("type") || !json.get("type").isJsonPrimitive() || !json.getAsJsonPrimitive("type").isString()) {
				return DataResult.error("немає рядка \"type\"");
			}
			if (!json.has("result")) {
				return DataResult.error("немає \"result\"");
			}
			return DataResult.success(new Stored(json));
		}

		@Override
		public DataResult<JsonElement> encodeStart(JsonOps ops, Recipe value) {
			return DataResult.success(((Stored) value).json());
		}
	};

	String getType();

	record Stored(JsonObject json) implements Recipe {
		@Override
		public String getType() {
			return json.get("type").getAsString();
		}
	}
}
