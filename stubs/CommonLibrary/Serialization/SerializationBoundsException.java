// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

/** Thrown when a value read or written lies outside its wire bounds. */
public class SerializationBoundsException extends RuntimeException {
	public SerializationBoundsException(String message) {
		super(message);
	}
}
