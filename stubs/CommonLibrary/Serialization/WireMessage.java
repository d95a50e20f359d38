// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;

/** A request message, written by {@link #writeTo} and sized by {@link #encodedLength}. */
public interface WireMessage extends Message {
	void writeTo(ByteBuf buf);

	int encodedLength();

	@Override
	default void write(ByteBuf buf) {
		writeTo(buf);
	}

	@Override
	default int serializedSize() {
		return encodedLength();
	}
}
