// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;

/** A value that writes itself to, and reads itself from, a buffer. */
public interface ByteSerializable {
	void write(ByteBuf buf);

	void read(ByteBuf buf);

	/** The number of bytes {@link #write} produces. */
	int getSerializedSize();
}
