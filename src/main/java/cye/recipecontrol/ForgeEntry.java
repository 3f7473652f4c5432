package cye.recipecontrol;

final class ForgeEntry {
	private ForgeEntry() {}

	/** The named constant of an enum that is looked up by name with the mod's class loader. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object enumConstant(String className, String name) throws ClassNotFoundException {
		Class<?> type = Class.forName(className, true, RecipeControl.class.getClassLoader());
		return Enum.valueOf((Class) type, name);
	}
}
