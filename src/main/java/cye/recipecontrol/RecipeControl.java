/*
 * Reads a JSON config of per-recipe replacements, removals and banned items, and applies it to the
 * game's live RecipeManager entirely through reflection, so one build serves three recipe API
 * generations told apart by which classes exist. apply reads the config, snapshots the current
 * recipes, builds an id-to-holder index, applies each change, drops recipes touching banned items,
 * stores the list back into the manager, then re-reads it to count which changes took. Each apply
 * run ends by writing the report, a sorted list of loaded ids with their types, and handing the
 * pre-change snapshot to Export.start. Class, method and field lookups go through Names, and a
 * null from it is treated as a missing member. Static state (item registry, getKey method, tag
 * cache, last error text) is shared between calls, and both apply overloads are synchronized.
 */
package cye.recipecontrol;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Applies recipe changes from cye-recipe-control.json by editing the RecipeManager
 * through reflection, writes a report and the list of loaded recipes.
 */
public final class RecipeControl {

    public static final String ID = "cye_recipe_control";
    static final String NAME = "CYE: Recipe Control";
    /**
     * These three paths are resolved against gameDir; LIST sits in its own subdirectory, which
     * writeList creates before writing.
     */
    static final String CONFIG = "config/cye-recipe-control.json";
    static final String REPORT = "config/cye-recipe-control.report.txt";
    static final String LIST = "config/cye-recipe-control/recipes.txt";

    /**
     * Fully qualified class names resolved reflectively at run time; whether MAP and HOLDER
     * resolve decides the generation.
     */
    private static final String RM = "net.minecraft.world.item.crafting.RecipeManager";
    static final String RECIPE = "net.minecraft.world.item.crafting.Recipe";
    static final String HOLDER = "net.minecraft.world.item.crafting.RecipeHolder";
    private static final String MAP = "net.minecraft.world.item.crafting.RecipeMap";
    private static final String KEY = "net.minecraft.resources.ResourceKey";

    /**
     * Stays the empty path, so files resolve against the working directory, until init is given a
     * non-null game directory.
     */
    static Path gameDir = Paths.get("");

    private RecipeControl() {
    }

    /** Called by the loader entry points. */
    static void init(String loaderName, String mc, Path gameDir, ClassLoader loaderCl) {
        // A null directory keeps the current value instead of clearing it.
        if (gameDir != null) {
            RecipeControl.gameDir = gameDir;
        }
        // Names has to be loaded before the log line, since generation() resolves classes through
        // it.
        Names.load(loaderName, mc, loaderCl);
        log("завантажено (" + loaderName + " " + mc + ", імена: " + Names.table
                + ", API рецептів: " + generation() + ")");
    }

    static void log(String msg) {
        System.out.println("[" + NAME + "] " + msg);
    }

    /** 1 = no RecipeHolder, 2 = RecipeHolder without RecipeMap, 3 = RecipeMap. */
    static int generation() {
        // Checked newest first, so the presence of RecipeMap alone decides generation 3 whether or
        // not RecipeHolder also resolves.
        if (Names.clsOrNull(MAP) != null) return 3;
        if (Names.clsOrNull(HOLDER) != null) return 2;
        return 1;
    }

    /**
     * @param changes         recipe id → recipe JSON object, or null means removed
     * @param disabledItems   banned item → whether recipes using it as an ingredient go too
     * @param export          the "export" switch, defaults to true
     */
    record Config(Map<String, Object> changes, Map<String, Boolean> disabledItems, boolean export) {
        /**
         * The export flag is not considered, so a config that only sets export still counts as
         * empty.
         */
        boolean isEmpty() {
            return changes.isEmpty() && disabledItems.isEmpty();
        }
    }

    /** Reads and parses the config from disk. The reason goes into the log on failure. */
    static Config readConfig() {
        // Insertion-ordered maps keep the config's order, so changes are applied and reported in
        // file order.
        Map<String, Object> changes = new LinkedHashMap<>();
        Map<String, Boolean> disabled = new LinkedHashMap<>();
        Path file = gameDir.resolve(CONFIG);
        boolean export = true;
        // A missing file gives an empty config with export on and writes nothing to the log.
        if (!Files.isRegularFile(file)) {
            return new Config(changes, disabled, export);
        }
        try {
            // A top level that is not an object leaves every section unread, so the result is an
            // empty config.
            Object cfg = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            Object recipes = cfg instanceof Map ? ((Map<?, ?>) cfg).get("recipes") : null;
            if (recipes instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) recipes).entrySet()) {
                    // Entries whose value is not an object are skipped without a report line.
                    if (!(e.getValue() instanceof Map)) continue;
                    Object status = ((Map<?, ?>) e.getValue()).get("status");
                    // Both statuses become a null value, the removal marker; any other status with
                    // a recipe object becomes a replacement, and an entry with neither is dropped.
                    if ("removed".equals(status) || "disabled".equals(status)) {
                        changes.put(String.valueOf(e.getKey()), null);
                    } else if (((Map<?, ?>) e.getValue()).get("recipe") instanceof Map) {
                        changes.put(String.valueOf(e.getKey()),
                                ((Map<?, ?>) e.getValue()).get("recipe"));
                    }
                }
            }
            // Only a literal boolean false turns the export off; a missing or non-boolean value
            // keeps it on.
            if (cfg instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) cfg).get("export"))) {
                export = false;
            }
            // disabled_items may be an object of item to options or a plain list of ids; the list
            // form never bans items as ingredients.
            Object di = cfg instanceof Map ? ((Map<?, ?>) cfg).get("disabled_items") : null;
            if (di instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) di).entrySet()) {
                    // The ingredient flag holds only for an object value with a boolean true, e.g.
                    // "minecraft:stick": {"ingredients": true} gives true, while
                    // "minecraft:stick": true gives false.
                    boolean ing = e.getValue() instanceof Map
                            && Boolean.TRUE.equals(((Map<?, ?>) e.getValue()).get("ingredients"));
                    disabled.put(String.valueOf(e.getKey()), ing);
                }
            } else if (di instanceof List) {
                for (Object item : (List<?>) di) {
                    disabled.put(String.valueOf(item), false);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Read and parse errors are only logged; entries collected before the failure are
            // still returned, and a parse error leaves both maps empty, which apply then treats as
            // no changes.
            log("не вдалося прочитати " + CONFIG + ": " + e);
        }
        return new Config(changes, disabled, export);
    }

    /** Applies the config, rewrites report, returns a one line result. */
    static synchronized String apply(Object recipeManager, Object registryAccess, String source) {
        // A null context makes the disabled-items pass read items through the manager's own
        // registries field and passes null to the export.
        return apply(recipeManager, registryAccess, source, null);
    }

    /**
     * @param registryAccess passed to finalizeRecipeLoading after storing, may be null
     * @param context        registry access for reading recipe items and for the export;
     *                       when null the manager's own registries are used for the items
     */
    static synchronized String apply(Object recipeManager, Object registryAccess, String source,
                                     Object context) {
        // The config is re-read from disk on each call, so edits take effect on the next apply.
        Config config = readConfig();
        Map<String, Object> changes = config.changes();
        // recipes as they were before the changes, for the export
        List<Object> exportBase = snapshot(recipeManager);
        // With nothing to change the manager is left untouched, but the report, the list and the
        // export are still refreshed.
        if (config.isEmpty()) {
            writeReport(List.of("змін немає (" + CONFIG + " порожній або відсутній)"));
            writeList(recipeManager);
            Export.start(recipeManager, exportBase, context);
            return "no changes";
        }
        List<String> lines = new ArrayList<>();
        int changed = 0, added = 0, removed = 0, failed = 0, before = 0;
        try {
            // Everything from here sits in the try, so any reflective failure becomes the report's
            // first line instead of escaping.
            int gen = generation();
            // Null when Names has no such field, since fieldValue returns null instead of
            // throwing; parse and the disabled pass then run without registries.
            Object registries = fieldValue(recipeManager, RM, "registries");
            // Keyed by id in the manager's order; a put on an existing id replaces the holder in
            // place, while a new id is appended at the end.
            Map<String, Object> idx = new LinkedHashMap<>();
            for (Object holder : current(recipeManager, gen)) {
                idx.put(idOf(holder, gen), holder);
            }
            // Counts distinct ids, so a duplicate id in the manager is counted once, with the
            // later holder kept.
            before = idx.size();
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                String id = change.getKey();
                // Taken before the change so the report can tell a replacement (E) from an
                // addition (N).
                boolean existed = idx.containsKey(id);
                if (change.getValue() == null) {
                    // Removing an id that is not loaded counts nothing and writes no report line.
                    if (idx.remove(id) != null) {
                        removed++;
                        lines.add("- " + id);
                    }
                    continue;
                }
                try {
                    // When parse throws, the put never runs, so an existing recipe keeps its old
                    // holder.
                    idx.put(id, parse(id, change.getValue(), registries, gen));
                    if (existed) {
                        changed++;
                    } else {
                        added++;
                    }
                    // Report prefixes: E replaced, N added, - removed, ! failed, and later x per
                    // banned item and ? for unreadable recipes.
                    lines.add((existed ? "E " : "N ") + id);
                } catch (Throwable t) {
                    failed++;
                    lines.add("! " + id + " — " + message(t));
                }
            }
            // The item-reading registries are the context when given, else the manager's field;
            // the total adds explicit removals to banned-item removals.
            int allRemoved = removed
                    + disableItems(idx, config, context != null ? context : registries, gen, lines);
            // Stored in index order, so replacements keep their original position and additions
            // come last.
            store(recipeManager, gen, new ArrayList<>(idx.values()), registryAccess);
            // re-read the live manager to check that the changes took
            Map<String, Object> after = new LinkedHashMap<>();
            for (Object holder : current(recipeManager, gen)) {
                after.put(idOf(holder, gen), holder);
            }
            // Example: removing A and replacing B, with B parsed fine, gives 2/2 when A is gone
            // and the manager holds the very holder object parse returned for B.
            int verifiedIds = 0;
            int verifyTotal = 0;
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                // Every removal counts toward the total, including one for an id that was never
                // loaded, which then verifies at once because it is absent.
                if (change.getValue() == null) {
                    verifyTotal++;
                    if (!after.containsKey(change.getKey())) {
                        verifiedIds++;
                    }
                } else if (idx.get(change.getKey()) != null
                        && lines.stream().noneMatch(l -> l.startsWith("! " + change.getKey() + " — "))) {
                    verifyTotal++;
                    // Compared by identity, so the check passes only if the manager keeps the
                    // holder instance parse created.
                    if (after.get(change.getKey()) == idx.get(change.getKey())) {
                        verifiedIds++;
                    }
                }
            }
            String result = "змінено " + changed + ", додано " + added
                    + ", прибрано " + allRemoved
                    + ", помилок " + failed
                    + ", перевірено " + verifiedIds + "/" + verifyTotal
                    + " (рецептів було " + before + ", стало " + after.size()
                    + "; " + source + ")";
            log(result);
            // Put first so the return value and the report's first line are the same summary.
            lines.add(0, result);
        } catch (Throwable t) {
            // Counters are discarded here; if the failure came after store, the manager already
            // holds the new list.
            log("ПОМИЛКА: " + message(t));
            // The names table and generation are included to show which lookup set was active when
            // it failed.
            lines.add(0, "ПОМИЛКА: " + message(t) + " (імена: " + Names.table
                    + ", API: " + generation() + ")");
            t.printStackTrace();
        }
        // Reached on both the success and the failure path, so each run rewrites the report, list
        // and export.
        writeReport(lines);
        writeList(recipeManager);
        Export.start(recipeManager, exportBase, context);
        // Never empty, since both branches above insert a line at position 0.
        return lines.get(0);
    }

    /** Snapshot of the loaded recipes, for the export copy, null on failure. */
    private static List<Object> snapshot(Object recipeManager) {
        try {
            // Copied into a new list so it no longer depends on the manager's collection once
            // store replaces it.
            return new ArrayList<>(current(recipeManager, generation()));
        } catch (Throwable t) {
            log("експорт: не вдалося прочитати рецепти: " + message(t));
            return null;
        }
    }

    /**
     * Writes the full list of loaded recipes, one line per recipe
     * (id TAB type), so you can see what exists and copy ids from it.
     */
    private static void writeList(Object recipeManager) {
        try {
            int gen = generation();
            List<String> lines = new ArrayList<>();
            for (Object holder : current(recipeManager, gen)) {
                // In generation 1 the loaded entries are Recipe objects themselves, not holders.
                Object recipe = gen == 1 ? holder : call(holder, HOLDER, "value");
                Object type = null;
                try {
                    // A failure here blanks only this recipe's type column; the rest of the list
                    // is still written.
                    type = call(recipe, RECIPE, "getType");
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // the type column stays empty
                }
                lines.add(idOf(holder, gen) + "\t" + (type == null ? "" : type));
            }
            // Natural string order; lines start with the id, so the file is sorted by id.
            lines.sort(null);
            Path file = gameDir.resolve(LIST);
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            log("не вдалося записати список рецептів: " + message(t));
        }
    }

    /** Removes every recipe producing (and optionally requiring) a banned item, returns the count. */
    private static int disableItems(Map<String, Object> idx, Config config, Object registries,
                                    int gen, List<String> lines) {
        // With no banned items nothing is removed and no x lines are written.
        if (config.disabledItems().isEmpty()) {
            return 0;
        }
        // Holds only items whose ingredient flag is true; banned results are checked against the
        // full disabledItems map.
        Set<String> bans = new HashSet<>();
        for (Map.Entry<String, Boolean> d : config.disabledItems().entrySet()) {
            if (d.getValue()) {
                bans.add(d.getKey());
            }
        }
        // every banned item gets a report line, even with no recipes removed
        Map<String, Integer> affected = new LinkedHashMap<>();
        for (String key : config.disabledItems().keySet()) {
            affected.put(key, 0);
        }
        int removed = 0;
        int unreadable = 0;
        String firstError = null;
        // Cleared per pass so tag contents come from the registries of this reload, not an earlier
        // one.
        tagCache.clear();
        Iterator<Map.Entry<String, Object>> it = idx.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            if (config.changes().containsKey(e.getKey())) {
                continue; // recipes named in the config are left as configured
            }
            Set<String> results = new HashSet<>();
            List<Set<String>> ingredients = new ArrayList<>();
            // Fills results and slots for this recipe; false means neither reading path worked.
            if (!items(e.getValue(), gen, registries, results, ingredients)) {
                // an unreadable recipe cannot be judged, leaving it in is the safe choice
                unreadable++;
                if (firstError == null) {
                    // Only the first unreadable recipe is named in the report; lastItemError holds
                    // the text of the most recent failure.
                    firstError = e.getKey() + ": " + lastItemError;
                }
                continue;
            }
            String hit = null;
            // With several banned results, the one the set yields last is credited.
            for (String item : results) {
                if (config.disabledItems().containsKey(item)) {
                    hit = item;
                }
            }
            // a slot that only accepts banned items makes the recipe uncraftable, drop it
            if (hit == null && !bans.isEmpty()) {
                for (Set<String> slot : ingredients) {
                    if (!slot.isEmpty() && bans.containsAll(slot)) {
                        // The removal is credited to whichever element the set returns first.
                        hit = slot.iterator().next();
                        break;
                    }
                }
            }
            if (hit != null) {
                // Removing through the iterator keeps the loop over the index valid.
                it.remove();
                removed++;
                // hit is always a key of disabledItems, so this increments the zero placed
                // earlier.
                affected.merge(hit, 1, Integer::sum);
            }
        }
        // The suffix tells whether the item was banned only as a result or also as an ingredient.
        for (Map.Entry<String, Integer> a : affected.entrySet()) {
            lines.add("x " + a.getKey() + " — прибрано рецептів: " + a.getValue()
                    + (config.disabledItems().get(a.getKey())
                    ? " (результат і інгредієнт)" : " (результат)"));
        }
        if (unreadable > 0) {
            lines.add("? не вдалося розібрати " + unreadable
                    + " рецептів (їх не чіпали), напр. " + firstError);
        }
        return removed;
    }

    /** Last decode failure text, shown in the report when the recipe is left in. */
    private static String lastItemError;

    // Result items plus ingredient slots for the disabled_items pass. The fast path uses
    // getResultItem and getIngredients of the Recipe itself, grouped per ingredient slot.
    // When those are missing or give no result, it falls back to the encoded JSON.

    /** Cached item registry and its getKey method. */
    private static Method itemKey;
    /**
     * Both this and itemKey are filled lazily by addStack on first use and kept for the life of
     * the class.
     */
    private static Object itemRegistry;

    /**
     * Returns true when results and slots were filled. Generations 1 and 2 first try
     * getResultItem(registries) and getIngredients; generation 1 accepts that even with an empty
     * result, generation 2 falls to the codec when no result item was found, and generation 3 uses
     * only the codec. Without codec output the return is true only if getResultItem exists, so a
     * generation 3 recipe that cannot be encoded counts as unreadable.
     */
    @SuppressWarnings("unchecked")
    private static boolean items(Object holder, int gen, Object registries, Set<String> results,
                                 List<Set<String>> slots) {
        Method resultMethod;
        try {
            Object recipe = gen == 1 ? holder : call(holder, HOLDER, "value");
            // Looked up by name and parameter count only; getResultItem takes one argument, the
            // registries.
            resultMethod = gen <= 2 ? Names.method(RECIPE, "getResultItem", 1) : null;
            Method ingMethod = gen <= 2 ? Names.method(RECIPE, "getIngredients", 0) : null;
            if (resultMethod != null && ingMethod != null) {
                addStack(resultMethod.invoke(recipe, registries), results);
                Method getItems = Names.method("net.minecraft.world.item.crafting.Ingredient",
                        "getItems", 0);
                for (Object ingredient : (Iterable<Object>) ingMethod.invoke(recipe)) {
                    Set<String> slot = new HashSet<>();
                    // A missing getItems or a non-array result leaves the slot empty, and empty
                    // slots are not recorded.
                    if (getItems != null && getItems.invoke(ingredient) instanceof Object[] stacks) {
                        for (Object stack : stacks) {
                            addStack(stack, slot);
                        }
                    }
                    if (!slot.isEmpty()) {
                        slots.add(slot);
                    }
                }
                // an empty result falls back to the encoded json below
                if (!results.isEmpty() || gen == 1) {
                    return true;
                }
            }
            // encode path: the encoded json already separates results from ingredients
            Object obj = gen >= 2 ? encode(recipe, registries) : null;
            if (obj != null) {
                // Clears whatever the method path collected so the codec's view replaces it
                // instead of merging into it.
                results.clear();
                slots.clear();
                scan(obj, null, false, results, slots, registries);
                return true;
            }
            // encode not available either, report the getResultItem outcome
            if (resultMethod == null) {
                // An earlier error text, such as one set by encodeRaw, is kept in preference to
                // this generic one.
                lastItemError = lastItemError != null ? lastItemError
                        : "немає ні кодека, ні getResultItem";
            }
        } catch (Throwable t) {
            lastItemError = message(t);
            return false;
        }
        return resultMethod != null;
    }

    private static void addStack(Object stack, Set<String> ids)
            throws ReflectiveOperationException {
        // A null stack adds nothing.
        if (stack == null) {
            return;
        }
        Object item = Names.method("net.minecraft.world.item.ItemStack", "getItem", 0)
                .invoke(stack);
        // Resolved once; every later call reuses the cached registry and method.
        if (itemRegistry == null) {
            itemRegistry = Names.staticField(
                    "net.minecraft.core.registries.BuiltInRegistries", "ITEM");
        }
        if (itemKey == null) {
            // DefaultedRegistry first, then the plain Registry
            itemKey = Names.methodFor("net.minecraft.core.DefaultedRegistry", "getKey", item);
            if (itemKey == null) {
                itemKey = Names.methodFor("net.minecraft.core.Registry", "getKey", item);
            }
        }
        // The key's string form is the namespaced id, e.g. minecraft:bread.
        String id = String.valueOf(itemKey.invoke(itemRegistry, item));
        // Air is what empty stacks report, so it is left out to keep empty results from matching a
        // ban.
        if (!id.equals("minecraft:air")) {
            ids.add(id);
        }
    }

    /** The recipe codec's JSON tree, null when encode is unavailable. */
    private static Object encode(Object recipe, Object registries) {
        String json = encodeRaw(recipe, registries);
        // The codec's JSON text is reparsed into Json's own Map and List tree for scan.
        return json == null ? null : Json.parse(json);
    }

    /** The recipe codec's JSON text, null when encode is unavailable. */
    static String encodeRaw(Object recipe, Object registries) {
        // Any failure returns null and stores its reason in lastItemError instead of throwing.
        try {
            Object codec = Names.staticField(RECIPE, "CODEC");
            if (codec == null) {
                return null;
            }
            // wrap JsonOps in RegistryOps when registries are given
            Object jsonOps = Class.forName("com.mojang.serialization.JsonOps",
                    true, RecipeControl.class.getClassLoader()).getField("INSTANCE").get(null);
            // Plain JsonOps is used when no registries are given or RegistryOps.create is not
            // found.
            Object realOps = jsonOps;
            if (registries != null) {
                Method create = Names.methodFor("net.minecraft.resources.RegistryOps", "create",
                        jsonOps, registries);
                if (create != null) {
                    realOps = create.invoke(null, jsonOps, registries);
                }
            }
            // Found by name and parameter count, encodeStart(ops, value), on the codec's runtime
            // class.
            Method encodeStart = findPublic(codec.getClass(), "encodeStart", 2);
            Object dataResult = encodeStart.invoke(codec, realOps, recipe);
            // The DataResult's result() is an Optional holding the encoded JSON element when
            // encoding succeeded.
            Object value = ((Optional<?>) findPublic(dataResult.getClass(), "result", 0)
                    .invoke(dataResult)).orElse(null);
            if (value == null) {
                Object err = ((Optional<?>) findPublic(dataResult.getClass(), "error", 0)
                        .invoke(dataResult)).orElse(null);
                // On failure the error's message() becomes the reason shown in the report.
                lastItemError = err == null ? "?" : String.valueOf(findPublic(err.getClass(),
                        "message", 0).invoke(err));
            }
            // Gson's toString of the element gives its JSON text.
            return value == null ? null : value.toString();
        } catch (Throwable t) {
            lastItemError = message(t);
            return null;
        }
    }

    /**
     * Everything below one of these keys, at any depth, is read as result items instead of
     * ingredients.
     */
    private static final Set<String> RESULT_KEYS = Set.of(
            "result", "results", "output", "outputs");
    /**
     * Keys whose whole subtree is ignored, so conditions, components and similar data never add
     * items or slots.
     */
    private static final Set<String> SKIP = Set.of(
            "type", "group", "category", "conditions", "fabric:load_conditions",
            "neoforge:conditions", "forge:conditions", "show_notification", "components", "nbt");
    /**
     * A lowercase namespaced id: minecraft:stick matches, while #minecraft:planks and Stick do
     * not.
     */
    private static final String ITEM_ID = "[a-z0-9_.-]+:[a-z0-9_./-]+";

    /** Walks the whole recipe JSON collecting result items and ingredient slots. */
    private static void scan(Object node, String key, boolean inResult, Set<String> results,
                             List<Set<String>> slots, Object registries) {
        // Example: {"result": {"id": "minecraft:bread", "count": 1}} adds minecraft:bread to
        // results, and {"item": "minecraft:wheat"} outside a result becomes the slot
        // {minecraft:wheat}.
        if (node instanceof Map<?, ?> map) {
            // strict check of the ingredient shape, so a stray object in a recipe list
            // is not mistaken for a slot
            if (!inResult) {
                Set<String> slot = ingredient(map, registries);
                if (slot != null) {
                    slots.add(slot);
                    return;
                }
            }
            // Once inResult is set it stays set for the whole subtree.
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String k = String.valueOf(e.getKey());
                if (SKIP.contains(k)) {
                    continue;
                }
                scan(e.getValue(), k, inResult || RESULT_KEYS.contains(k), results, slots,
                        registries);
            }
        } else if (node instanceof List<?> list) {
            // a list made only of items and tags is one slot of alternatives, unless it
            // sits under a result key or an "ingredients" key, those are handled element wise
            if (!inResult && !"ingredients".equals(key)) {
                // Example: ["minecraft:oak_planks", "#minecraft:logs"] under a non-result key
                // becomes one slot holding the planks plus every item of the logs tag.
                Set<String> alternatives = new HashSet<>();
                boolean strict = true;
                for (Object element : list) {
                    Set<String> alt = element instanceof String s ? option(s, registries)
                            : element instanceof Map<?, ?> m ? ingredient(m, registries) : null;
                    if (alt == null) {
                        strict = false;
                        break;
                    }
                    alternatives.addAll(alt);
                }
                // An empty list, or one with any non-item element, falls through to scanning each
                // element on its own.
                if (strict && !list.isEmpty()) {
                    slots.add(alternatives);
                    return;
                }
            }
            // The key is not passed on, so a nested list in "ingredients" is one slot of
            // alternatives.
            for (Object element : list) {
                scan(element, null, inResult, results, slots, registries);
            }
        } else if (node instanceof String s) {
            // Only strings shaped like item ids count as results; counts and other strings are
            // ignored.
            if (inResult) {
                if (s.matches(ITEM_ID)) {
                    results.add(s);
                }
            } else {
                // A lone item id or #tag becomes a slot of its own, e.g. a shaped key entry "#":
                // "minecraft:stick"; pattern rows such as " # " match neither form and are
                // skipped.
                Set<String> alt = option(s, registries);
                if (alt != null) {
                    slots.add(alt);
                }
            }
        }
    }

    /**
     * An ingredient object, the full set of items it can be in a slot,
     * null when the object is not an ingredient at all. Strict, only the known shapes,
     * so another object containing an item id is not consumed wholesale.
     */
    private static Set<String> ingredient(Map<?, ?> map, Object registries) {
        // More than two keys rules out an ingredient, while {"item": "...", "count": 2} still
        // passes.
        if (map.size() > 2) {
            return null;
        }
        // "item" wins over "id" when both are present.
        Object item = map.containsKey("item") ? map.get("item") : map.get("id");
        if (item instanceof String id && id.matches(ITEM_ID)) {
            return new HashSet<>(Set.of(id));
        }
        if (map.get("tag") instanceof String tag) {
            // Returns an empty set when the tag cannot be read; scan still records it as a slot,
            // but disableItems never matches empty slots.
            return tagItems(tag, registries);
        }
        return null;
    }

    /** An ingredient written as a string (item id or #tag), null when it is neither. */
    private static Set<String> option(String s, Object registries) {
        // The leading # is stripped before both the shape check and the tag lookup.
        if (s.startsWith("#") && s.substring(1).matches(ITEM_ID)) {
            return tagItems(s.substring(1), registries);
        }
        if (s.matches(ITEM_ID)) {
            return new HashSet<>(Set.of(s));
        }
        return null;
    }

    /**
     * Keyed by tag id without the #, cleared at the start of each disableItems pass; failed
     * lookups are cached as empty sets too.
     */
    private static final Map<String, Set<String>> tagCache = new HashMap<>();

    /** All item ids contained in a tag, fetched from the loaded registry, cached. */
    private static Set<String> tagItems(String tag, Object registries) {
        Set<String> cached = tagCache.get(tag);
        if (cached != null) {
            return cached;
        }
        Set<String> ids = new HashSet<>();
        try {
            // Looks up the item registry on the given registries, builds a TagKey for the tag id,
            // then asks the lookup for its holder set, which comes back as an Optional.
            Object itemReg = Names.staticField(
                    "net.minecraft.core.registries.Registries", "ITEM");
            Object itemLookup = Names.methodFor("net.minecraft.core.HolderLookup$Provider",
                    "lookupOrThrow", itemReg).invoke(registries, itemReg);
            Object tagKey = Names.methodFor("net.minecraft.tags.TagKey", "create",
                    itemReg, location(tag)).invoke(null, itemReg, location(tag));
            Object holders = Names.methodFor("net.minecraft.core.HolderGetter", "get", tagKey)
                    .invoke(itemLookup, tagKey);
            // An unknown tag yields an empty Optional and so an empty set.
            if (holders instanceof Optional<?> set && set.isPresent()) {
                Method stream = Names.method("net.minecraft.core.HolderSet", "stream", 0);
                Method registeredName = Names.method("net.minecraft.core.Holder",
                        "getRegisteredName", 0);
                for (Object holder : ((Stream<?>) stream.invoke(set.get())).toList()) {
                    // Each holder's registered name is the item id string.
                    ids.add(String.valueOf(registeredName.invoke(holder)));
                }
            }
        } catch (Throwable ignored) {
            // an unreadable tag is treated as empty
        }
        // Cached even when empty, so a failing tag is not retried within the same pass.
        tagCache.put(tag, ids);
        return ids;
    }

    /** The loaded recipes (recipe holders from generation 2 on). */
    static Collection<?> current(Object recipeManager, int gen) throws ReflectiveOperationException {
        // Generation 3 keeps recipes in a RecipeMap field; earlier generations expose them through
        // getRecipes.
        if (gen == 3) {
            return (Collection<?>) call(fieldValue(recipeManager, RM, "recipes"), MAP, "values");
        }
        return (Collection<?>) call(recipeManager, RM, "getRecipes");
    }

    /**
     * Puts the new recipe list into the manager. Generation 3 overwrites the recipes
     * field with a new RecipeMap and then runs finalizeRecipeLoading when possible;
     * older generations go through replaceRecipes.
     */
    private static void store(Object recipeManager, int gen, List<Object> holders,
                              Object registryAccess) throws ReflectiveOperationException {
        if (gen == 3) {
            // Looked up by name and one parameter, the list of holders.
            Method create = Names.method(MAP, "create", 1);
            if (create == null) {
                throw new NoSuchMethodException("RecipeMap.create");
            }
            Field recipes = Names.field(RM, "recipes");
            if (recipes == null) {
                throw new NoSuchFieldException("RecipeManager.recipes");
            }
            // Replaces the whole RecipeMap in one assignment with a map built from the new list.
            recipes.set(recipeManager, create.invoke(null, holders));
            // setting the field alone would leave the manager's derived data stale
            if (registryAccess != null) {
                // Without a registry access or the method, the field change stands on its own.
                Method finalizeLoading = Names.method(RM, "finalizeRecipeLoading", 1);
                if (finalizeLoading != null) {
                    finalizeLoading.invoke(recipeManager, registryAccess);
                }
            }
            return;
        }
        // Generations 1 and 2 hand the list to replaceRecipes, which takes one argument.
        Method replace = Names.method(RM, "replaceRecipes", 1);
        if (replace == null) {
            throw new NoSuchMethodException("RecipeManager.replaceRecipes");
        }
        replace.invoke(recipeManager, holders);
    }

    static String idOf(Object holder, int gen) throws ReflectiveOperationException {
        // Generation 1 recipes carry their own id.
        if (gen == 1) {
            return String.valueOf(call(holder, RECIPE, "getId"));
        }
        Object id = call(holder, HOLDER, "id");
        if (gen == 3) {
            // unwrap the ResourceKey into the plain id
            Method location = Names.method(KEY, "location", 0);
            if (location == null) {
                location = Names.method(KEY, "identifier", 0);
            }
            if (location != null) {
                return String.valueOf(location.invoke(id));
            }
            String s = String.valueOf(id); // "... / namespace:path]"
            // Example: a string ending "/ minecraft:bread]" gives minecraft:bread, dropping the
            // trailing bracket; without " / " the whole string is returned.
            int slash = s.lastIndexOf(" / ");
            return slash >= 0 ? s.substring(slash + 3, s.length() - 1) : s;
        }
        return String.valueOf(id);
    }

    /** Deserializes one recipe from the config json. */
    private static Object parse(String id, Object json, Object registries, int gen)
            throws Throwable {
        // Throws on an id that tryParse rejects, which apply reports as a failed entry.
        Object rl = location(id);
        // Json's tree is turned back into text and reparsed by Gson, giving the JsonElement that
        // fromJson and the codec take.
        Object jsonElement = gson(Json.stringify(json));
        if (gen == 1) {
            Method fromJson = Names.methodFor(RM, "fromJson", rl, jsonElement);
            if (fromJson == null) {
                throw new NoSuchMethodException("RecipeManager.fromJson");
            }
            // fromJson is static here, hence the null target.
            return unwrap(invoke(fromJson, null, rl, jsonElement), id);
        }
        if (gen == 2) {
            // The three-argument fromJson takes the registries and is preferred when registries
            // are available.
            Method fromJson = registries != null
                    ? Names.methodFor(RM, "fromJson", rl, jsonElement, registries) : null;
            if (fromJson != null) {
                return unwrap(invoke(fromJson, null, rl, jsonElement, registries), id);
            }
            fromJson = Names.methodFor(RM, "fromJson", rl, jsonElement);
            if (fromJson != null) {
                return unwrap(invoke(fromJson, null, rl, jsonElement), id);
            }
            // no fromJson, decode through Recipe.CODEC
        }
        // Generation 1 never gets here; it either returned or threw above.
        Object recipe = decode(jsonElement, registries);
        // Generation 3 holders are keyed by a ResourceKey, generation 2 by the plain location.
        Object stored = gen == 3 ? resourceKey(rl) : rl;
        Class<?> holder = Names.cls(HOLDER);
        // Takes the first declared two-parameter constructor, assumed to be (id, recipe).
        for (Constructor<?> c : holder.getDeclaredConstructors()) {
            if (c.getParameterCount() == 2) {
                c.setAccessible(true);
                return c.newInstance(stored, recipe);
            }
        }
        throw new NoSuchMethodException("RecipeHolder(id, recipe)");
    }

    /** Decodes the raw recipe json into a Recipe object via the codec. */
    private static Object decode(Object json, Object registries) throws Throwable {
        // Unlike encodeRaw, a missing codec is an error here, since without it no recipe can be
        // built.
        Object codec = Names.staticField(RECIPE, "CODEC");
        if (codec == null) {
            throw new NoSuchFieldException("Recipe.CODEC");
        }
        // wrap JsonOps in RegistryOps when registries are given
        Object jsonOps = Class.forName("com.mojang.serialization.JsonOps",
                true, RecipeControl.class.getClassLoader()).getField("INSTANCE").get(null);
        Object realOps = jsonOps;
        if (registries != null) {
            Method create = Names.methodFor("net.minecraft.resources.RegistryOps", "create",
                    jsonOps, registries);
            if (create != null) {
                realOps = create.invoke(null, jsonOps, registries);
            }
        }
        // parse(ops, input) is found by name and parameter count on the codec's runtime class.
        Method parse = findPublic(codec.getClass(), "parse", 2);
        Object dataResult = parse.invoke(codec, realOps, json);
        Method resultGetter = findPublic(dataResult.getClass(), "result", 0);
        Object value = ((Optional<?>) resultGetter.invoke(dataResult)).orElse(null);
        if (value != null) {
            return value;
        }
        Method errorGetter = findPublic(dataResult.getClass(), "error", 0);
        Object errorOpt = ((Optional<?>) errorGetter.invoke(dataResult)).orElse(null);
        String message = errorOpt == null ? "?" : String.valueOf(
                findPublic(errorOpt.getClass(), "message", 0).invoke(errorOpt));
        // The codec's error text becomes the exception message and so the report's ! line.
        throw new IllegalArgumentException(message);
    }

    /** First public method with the given name and parameter count, searched up the class chain. */
    private static Method findPublic(Class<?> cls, String name, int params)
            throws NoSuchMethodException {
        // getMethods already lists inherited public methods; the outer loop only repeats the
        // search on superclasses.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == params) {
                    // Allows invoke when a public method belongs to a class that is not itself
                    // public.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    private static Object unwrap(Object value, String id) {
        // An empty Optional is read as the recipe's conditions not being met.
        if (value instanceof Optional) {
            return ((Optional<?>) value).orElseThrow(() ->
                    new IllegalStateException("умови рецепта не виконані (" + id + ")"));
        }
        if (value == null) {
            throw new IllegalStateException("рецепт не розібрано");
        }
        return value;
    }

    /** Parses an id with ResourceLocation or Identifier, whichever class exists. */
    private static Object location(String id) throws ReflectiveOperationException {
        // Each name is tried in turn; the first existing class with a one-argument tryParse wins.
        for (String name : new String[]{
                "net.minecraft.resources.ResourceLocation",
                "net.minecraft.resources.Identifier"}) {
            if (Names.clsOrNull(name) != null) {
                Method tryParse = Names.method(name, "tryParse", 1);
                if (tryParse != null) {
                    Object rl = tryParse.invoke(null, id);
                    // tryParse returns null for a malformed id instead of throwing.
                    if (rl == null) {
                        throw new IllegalArgumentException("неправильний id «" + id + "»");
                    }
                    return rl;
                }
            }
        }
        // Reached only when neither class with tryParse exists.
        throw new ClassNotFoundException("ResourceLocation");
    }

    private static Object resourceKey(Object rl) throws ReflectiveOperationException {
        // Combines the recipe registry key with the id into the ResourceKey form that generation 3
        // holders use.
        Object registry = Names.staticField(
                "net.minecraft.core.registries.Registries", "RECIPE");
        Method create = Names.methodFor(KEY, "create", registry, rl);
        if (create == null) {
            throw new NoSuchMethodException("ResourceKey.create");
        }
        return create.invoke(null, registry, rl);
    }

    private static Object gson(String json) throws ReflectiveOperationException {
        // Gson is loaded through this class's loader so it matches the library on that class path.
        Class<?> parser = Class.forName("com.google.gson.JsonParser",
                true, RecipeControl.class.getClassLoader());
        return parser.getMethod("parseString", String.class).invoke(null, json);
    }

    // reflection

    static Object call(Object target, String cls, String name)
            throws ReflectiveOperationException {
        // Only zero-argument methods; a missing one fails with the class and method name as the
        // message.
        Method m = Names.method(cls, name, 0);
        if (m == null) {
            throw new NoSuchMethodException(cls + "." + name);
        }
        return m.invoke(target);
    }

    private static Object fieldValue(Object target, String cls, String name)
            throws IllegalAccessException {
        // A missing field yields null instead of an exception, unlike call.
        Field f = Names.field(cls, name);
        return f == null ? null : f.get(target);
    }

    private static Object invoke(Method m, Object target, Object... args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the real cause so callers and message see the target's own exception.
            throw e.getCause();
        }
    }

    static String message(Throwable t) {
        // Example: an InvocationTargetException wrapping IllegalStateException("x") gives
        // "IllegalStateException: x".
        while (t instanceof InvocationTargetException
                && t.getCause() != null) {
            t = t.getCause();
        }
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m != null ? ": " + m : "");
    }

    static void fail(String where, Throwable t) {
        // Logs, prints the stack trace, and replaces the report with a single error line.
        log(where + ": " + message(t));
        t.printStackTrace();
        writeReport(List.of("ПОМИЛКА: " + where + ": " + message(t)
                + " (імена: " + Names.table + ")"));
    }

    private static void writeReport(List<String> lines) {
        try {
            Path file = gameDir.resolve(REPORT);
            Files.createDirectories(file.getParent());
            List<String> out = new ArrayList<>();
            // The header carries a timestamp to the second; the file is overwritten on each write.
            out.add("# " + NAME + " — " + LocalDateTime.now().withNano(0));
            out.addAll(lines);
            Files.write(file, out, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            log("не вдалося записати звіт: " + e);
        }
    }
}
