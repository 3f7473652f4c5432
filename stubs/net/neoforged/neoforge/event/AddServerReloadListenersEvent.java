// Stand-in for NeoForge's AddServerReloadListenersEvent: posted on every data reload, it collects
// the reload listeners that the stand-in server then runs.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddServerReloadListenersEvent extends Event {
	private final ReloadableServerResources serverResources;
	private final HolderLookup.Provider registryAccess;
	private final Map<ResourceLocation, PreparableReloadListener> listeners = new LinkedHashMap<>();

	public AddServerReloadListenersEvent(ReloadableServerResources serverResources, HolderLookup.Provider registryAccess) {
		this.serverResources = serverResources;
		this.registryAccess = registryAccess;
	}

	public ReloadableServerResources getServerResources() {
		return serverResources;
	}

	public HolderLookup.Provider getRegistryAccess() {
		return registryAccess;
	}

	public void addListener(ResourceLocation id, PreparableReloadListener listener) {
		listeners.put(id, listener);
	}

	/** The listeners added, in order, for the server to run. */
	public Map<ResourceLocation, PreparableReloadListener> listeners() {
		return listeners;
	}
}
