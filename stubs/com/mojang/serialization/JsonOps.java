// Stand-in for DataFixerUpper's JsonOps: the token that tells a Codec to read and write JSON.
package com.mojang.serialization;

public final class JsonOps {
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {}
}
