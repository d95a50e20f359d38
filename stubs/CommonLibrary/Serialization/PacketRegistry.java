// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

/** A {@link MessageRegistry} of response packets. */
public class PacketRegistry extends MessageRegistry {
	public PacketRegistry(String name) {
		super(name);
	}
}
