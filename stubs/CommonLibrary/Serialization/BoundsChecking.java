// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

/**
 * Whether the optional wire bounds are enforced: on unless the system property
 * {@code serialization.boundsChecking} is {@code false}.
 */
public final class BoundsChecking {
	private BoundsChecking() {
	}

	public static boolean isEnabled() {
		return !"false".equals(System.getProperty("serialization.boundsChecking"));
	}
}
