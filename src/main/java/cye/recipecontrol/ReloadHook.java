/*
 * Builds a dynamic proxy implementing the game's reload-listener interface, so the mod takes part
 * in resource reloads without compiling against that interface. When the game calls the proxy's
 * future-returning reload method, the proxy waits on the preparation barrier and then applies
 * recipe changes on the executor the game supplied. Object methods and the name query get fixed
 * answers, and every other call falls back to its default implementation or a false, zero or null
 * value.
 */
package cye.recipecontrol;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

final class ReloadHook {
	private static final String LISTENER = "net.minecraft.server.packs.resources.PreparableReloadListener";
	private static final String BARRIER = LISTENER + "$PreparationBarrier";

	private ReloadHook() {}

	static Object create(Object recipeManager, Object registryAccess) throws ClassNotFoundException {
		Class<?> listenerType = Names.cls(LISTENER);
		Class<?> barrierType = Names.cls(BARRIER);

		// Calls to hashCode, equals and toString on a proxy also reach this handler, so hashCode
		// and equals are answered by identity here.
		InvocationHandler handler = (proxy, method, args) -> {
			switch (method.getName()) {
				case "getName":
					if (method.getReturnType() == String.class && method.getParameterCount() == 0) {
						return RecipeControl.NAME;
					}
					break;
				case "hashCode":
					if (method.getParameterCount() == 0) {
						return System.identityHashCode(proxy);
					}
					break;
				case "equals":
					if (method.getParameterCount() == 1) {
						return proxy == args[0];
					}
					break;
				case "toString":
					if (method.getReturnType() == String.class && method.getParameterCount() == 0) {
						return RecipeControl.NAME;
					}
					break;
				default:
					break;
			}

			// the reload method: wait on the barrier, then apply recipes on the given executor
			if (CompletableFuture.class.isAssignableFrom(method.getReturnType()) && args != null) {
				Object barrier = null;
				Executor executor = null;
				for (Object value : args) {
					if (barrierType.isInstance(value)) {
						barrier = value;
					}
					if (value instanceof Executor executorValue) {
						executor = executorValue;
					}
				}
				if (barrier != null && executor != null) {
					Method wait = Names.method(BARRIER, "wait", 1);
					// Wrapped in an array so a single null argument is passed instead of a null
					// argument list.
					CompletableFuture<?> ready = (CompletableFuture<?>) wait.invoke(barrier, new Object[] { null });
					// apply runs only after the barrier's future completes, using the recipe
					// manager and registry access captured when the proxy was created.
					return ready.thenRunAsync(() -> RecipeControl.apply(recipeManager, null, "reload", registryAccess), executor);
				}
			}

			// Default interface methods keep their own behaviour.
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			Class<?> returnType = method.getReturnType();
			if (returnType == boolean.class) {
				return false;
			}
			if (returnType.isPrimitive() && returnType != void.class) {
				return 0;
			}
			return null;
		};

		return Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType }, handler);
	}
}
