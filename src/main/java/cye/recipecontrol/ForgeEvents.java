/*
 * Registers, by reflection only, a lowest-priority listener on a Forge-style event bus for the
 * reload-listener event, and from that listener hands the game a recipe reload hook. register
 * resolves the bus, the priority enum and the first event class that exists, then binds
 * onAddReloadListeners. Each time the event fires, that method pulls the recipe manager and the
 * optional registry access from the event and adds the proxy built by ReloadHook.
 */
package cye.recipecontrol;

import java.lang.reflect.Method;
import java.util.function.Consumer;

final class ForgeEvents {
	private ForgeEvents() {}

	static void register(String busClass, String priorityClass, String... eventClasses) throws ReflectiveOperationException {
		ClassLoader cl = RecipeControl.class.getClassLoader();
		Object bus = Class.forName(busClass, true, cl).getField("EVENT_BUS").get(null);
		Class<?> priorityType = Class.forName(priorityClass, true, cl);
		// The priority enum is known only at runtime, so a raw cast is needed to look up its
		// LOWEST constant.
		Enum<?> lowest = Enum.valueOf((Class) priorityType, "LOWEST");
		// first event class that exists on this loader version wins
		Class<?> eventType = null;
		for (String name : eventClasses) {
			try {
				eventType = Class.forName(name, true, cl);
				break;
			} catch (ClassNotFoundException ignored) {
			}
		}
		if (eventType == null) {
			throw new ClassNotFoundException(String.join(" / ", eventClasses));
		}

		Method add = null;
		// Matches addListener(priority, boolean, Class, Consumer) by its first, third and fourth
		// parameter types; if several overloads match, the last one seen is kept.
		for (Method method : bus.getClass().getMethods()) {
			Class<?>[] p = method.getParameterTypes();
			if (method.getName().equals("addListener") && p.length == 4
					&& p[0] == priorityType && p[2] == Class.class && p[3] == Consumer.class) {
				add = method;
			}
		}
		if (add == null) {
			throw new NoSuchMethodException("IEventBus.addListener(priority, boolean, Class, Consumer)");
		}
		Consumer<Object> task = ForgeEvents::onAddReloadListeners;
		// The false goes into the boolean slot, so cancelled events are not received.
		add.invoke(bus, lowest, false, eventType, task);
		RecipeControl.log("підписано на " + eventType.getSimpleName());
	}

	private static void onAddReloadListeners(Object event) {
		try {
			Object serverResources = event.getClass().getMethod("getServerResources").invoke(event);
			Object recipeManager = Names.method(
					"net.minecraft.server.ReloadableServerResources", "getRecipeManager", 0
			).invoke(serverResources);
			// Stays null on event versions without getRegistryAccess, and ReloadHook and apply
			// then get null.
			Object registryAccess = null;
			try {
				registryAccess = event.getClass().getMethod("getRegistryAccess").invoke(event);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
			}

			Object listener = ReloadHook.create(recipeManager, registryAccess);
			// prefer addListener(listener); fall back to addListener(id, listener)
			Method add = null;
			for (Method method : event.getClass().getMethods()) {
				if (!method.getName().equals("addListener")) {
					continue;
				}
				// A one-argument overload wins whenever present, even if a two-argument one was
				// seen first; the two-argument form is taken only while nothing has been chosen
				// yet.
				if (method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(listener)) {
					add = method;
				}
				if (method.getParameterCount() == 2
						&& method.getParameterTypes()[1].isInstance(listener)
						&& add == null) {
					add = method;
				}
			}
			if (add == null) {
				throw new NoSuchMethodException("addListener");
			}
			if (add.getParameterCount() == 1) {
				add.invoke(event, listener);
			} else {
				// The two-argument form needs an id, built by tryParse on ID plus ":apply" from
				// whichever of the two class names resolves.
				Method tryParse = Names.method("net.minecraft.resources.ResourceLocation", "tryParse", 1);
				if (tryParse == null) {
					tryParse = Names.method("net.minecraft.resources.Identifier", "tryParse", 1);
				}
				add.invoke(event, tryParse.invoke(null, RecipeControl.ID + ":apply"), listener);
			}
		} catch (Throwable t) {
			// Any failure is reported through fail instead of propagating into the bus that called
			// this listener.
			RecipeControl.fail("не вдалося додати слухача", t);
		}
	}
}
