// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Functions;

/** Reflection helpers. */
public final class Reflection {
	private Reflection() {
	}

	/** A new instance made by the class's no-argument constructor. */
	public static <T> T newInstance(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot instantiate " + type.getName(), e);
		}
	}
}
