// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

/** Checks a length against [0, max]. */
public final class LengthBounds {
	private LengthBounds() {
	}

	public static void check(int length, int max, String name) {
		if (length < 0 || length > max) {
			throw new SerializationBoundsException(name + " length " + length + " exceeds bounds [0, " + max + "]");
		}
	}
}
