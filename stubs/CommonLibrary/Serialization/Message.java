// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;

/** A message that writes itself to a buffer. */
public interface Message {
	void write(ByteBuf buf);

	int serializedSize();

	/** Whether this message ends its exchange. */
	default boolean isCompleted() {
		return true;
	}
}
