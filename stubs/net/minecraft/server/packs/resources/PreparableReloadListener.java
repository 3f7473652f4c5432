// Stand-in for Minecraft's PreparableReloadListener: a listener that the server runs on a data
// reload, waiting on the barrier between preparing and applying.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
	CompletableFuture<Void> reload(PreparationBarrier barrier, Executor backgroundExecutor, Executor gameExecutor);

	default String getName() {
		return getClass().getSimpleName();
	}

	interface PreparationBarrier {
		<T> CompletableFuture<T> wait(T value);
	}
}
