// Stand-in for DataFixerUpper's Codec, for JSON only: reads a value from JSON and writes it back.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
	DataResult<A> parse(JsonOps ops, JsonElement input);

	DataResult<JsonElement> encodeStart(JsonOps ops, A value);
}
