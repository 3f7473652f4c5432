/*
 * Translates readable class, method and field names into the runtime names of the running game by
 * reading a bundled table for each loader and version, then resolves them by reflection. load
 * fills three shared maps and records which table was used. cls, methods, method, methodFor, field
 * and staticField then look up each name under its mapped form and also under its readable form,
 * so lookups work whether or not the game renames its members. Apart from cls, a failed lookup
 * returns null or an empty list instead of throwing.
 */
package cye.recipecontrol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Names {
	/**
	 * Key is the readable class name; value is the runtime class name.
	 */
	private static final Map<String, String> CLASSES = new HashMap<>();
	/**
	 * Keyed owner#name#argCount; a list because one readable method may map to several runtime
	 * names.
	 */
	private static final Map<String, List<String>> METHODS = new HashMap<>();
	private static final Map<String, String> FIELDS = new HashMap<>();
	private static ClassLoader loader = Names.class.getClassLoader();
	/**
	 * Name of the table that was loaded; keeps its initial value when none was read.
	 */
	static String table = "mojang";

	private Names() {}

	static void load(String loaderName, String mc, ClassLoader classLoader) {
		if (classLoader != null) {
			loader = classLoader;
		}
		if (read(loaderName, mc)) {
			return;
		}

		// No table, but the readable recipe manager class resolves, so names need no translation
		// and the older-patch search is skipped.
		if (clsOrNull("net.minecraft.world.item.crafting.RecipeManager") != null) {
			return;
		}
		// try tables of earlier patch versions of the same minor release
		String[] parts = mc.split("\\.");
		if (parts.length >= 2) {
			String base = parts[0] + "." + parts[1];
			// Example: mc 1.21.4 gives base 1.21 and patch 3, so tables 1.21.3, 1.21.2, 1.21.1 and
			// then 1.21 are tried; mc 1.21 gives patch -1 and nothing is tried.
			int patch = parts.length > 2 ? parse(parts[2]) - 1 : -1;
			while (patch >= 0) {
				String candidate = patch == 0 ? base : base + "." + patch;
				if (read(loaderName, candidate)) {
					RecipeControl.log("немає таблиці імен для " + loaderName + " " + mc
							+ " — використано " + candidate);
					return;
				}
				patch--;
			}
		}
		RecipeControl.log("немає таблиці імен для " + loaderName + " " + mc + " — оновіть мод");
	}

	private static int parse(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Non-numeric patch text counts as 0, which makes the search start at -1 and try
			// nothing.
			return 0;
		}
	}

	private static boolean read(String loaderName, String mc) {
		String path = "/cye_recipe_control/mappings/" + loaderName + "-" + mc + ".txt";
		try (InputStream in = Names.class.getResourceAsStream(path)) {
			if (in == null) {
				return false;
			}
			// Recorded as soon as the resource exists, before parsing; a read error is logged but
			// the method still returns true, so load stops searching.
			table = loaderName + "-" + mc;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are space-separated: "c readable runtime", "m owner name argCount
				// runtime", "f owner name runtime"; other first tokens are ignored.
				String[] t = line.split(" ");
				switch (t[0]) {
					case "c" -> CLASSES.put(t[1], t[2]);
					case "m" -> METHODS
							.computeIfAbsent(t[1] + "#" + t[2] + "#" + t[3], key -> new ArrayList<>())
							.add(t[4]);
					case "f" -> FIELDS.put(t[1] + "#" + t[2], t[3]);
					default -> {}
				}
			}
		} catch (Exception e) {
			RecipeControl.log("не вдалося прочитати " + path + ": " + e);
		}
		return true;
	}

	static Class<?> cls(String name) throws ClassNotFoundException {
		String mapped = CLASSES.getOrDefault(name, name);
		try {
			// Loaded without initialization; if the mapped name is absent, the readable name is
			// tried as well.
			return Class.forName(mapped, false, loader);
		} catch (ClassNotFoundException e) {
			if (!mapped.equals(name)) {
				return Class.forName(name, false, loader);
			}
			throw e;
		}
	}

	static Class<?> clsOrNull(String name) {
		try {
			return cls(name);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	static List<Method> methods(String ownerName, String name, int args) {
		List<String> names = new ArrayList<>(
				METHODS.getOrDefault(ownerName + "#" + name + "#" + args, List.of()));
		// The readable name is always added, so a method matches even with no table entry.
		names.add(name);
		List<Method> out = new ArrayList<>();
		Class<?> owner = clsOrNull(ownerName);
		if (owner == null) {
			return out;
		}
		collect(owner, names, args, out);
		return out;
	}

	private static void collect(Class<?> type, List<String> names, int args, List<Method> out) {
		// Walks the superclass chain and, recursively, every implemented interface; out.contains
		// drops methods reached twice, and a class's own methods are collected before its
		// superclasses'.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.getParameterCount() == args
						&& names.contains(method.getName())
						&& !out.contains(method)) {
					out.add(method);
				}
			}
			for (Class<?> iface : current.getInterfaces()) {
				collect(iface, names, args, out);
			}
		}
	}

	static Method method(String ownerName, String name, int args) {
		List<Method> found = methods(ownerName, name, args);
		if (found.isEmpty()) {
			return null;
		}
		// The first candidate wins and is made accessible so non-public members can be invoked.
		Method method = found.get(0);
		method.setAccessible(true);
		return method;
	}

	static Method methodFor(String ownerName, String name, Object... args) {
		for (Method method : methods(ownerName, name, args.length)) {
			Class<?>[] params = method.getParameterTypes();
			boolean ok = true;
			for (int i = 0; i < params.length; i++) {
				// A null argument matches any parameter; primitives are compared by their wrapper,
				// so for example an int parameter accepts an Integer.
				if (args[i] != null && !box(params[i]).isInstance(args[i])) {
					ok = false;
					break;
				}
			}
			if (ok) {
				method.setAccessible(true);
				return method;
			}
		}
		return null;
	}

	static Field field(String ownerName, String name) {
		Class<?> owner = clsOrNull(ownerName);
		if (owner == null) {
			return null;
		}
		String mapped = FIELDS.getOrDefault(ownerName + "#" + name, name);
		// Only superclasses are searched, not interfaces; a field matches by either its mapped or
		// its readable name.
		for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (field.getName().equals(mapped) || field.getName().equals(name)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		return null;
	}

	static Object staticField(String ownerName, String name) throws IllegalAccessException {
		Field field = field(ownerName, name);
		// Returns null both for a missing field and for an instance field.
		if (field == null || !Modifier.isStatic(field.getModifiers())) {
			return null;
		}
		return field.get(null);
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		// byte, short and char fall through to Object, so any non-null argument is accepted for
		// them.
		return Object.class;
	}
}
