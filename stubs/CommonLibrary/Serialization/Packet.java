// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

/** A response message whose payload size is {@link #getPayloadSize}. */
public interface Packet extends Message {
	int getPayloadSize();

	@Override
	default int serializedSize() {
		return getPayloadSize();
	}
}
