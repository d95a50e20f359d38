// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary;

/** A constant that stands for an integer. */
public abstract class IntEnum<T extends IntEnum<T>> {
	protected final int value;

	protected IntEnum(int value) {
		this.value = value;
	}
}
