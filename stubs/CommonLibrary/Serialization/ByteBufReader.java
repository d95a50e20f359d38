// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;

/** Reads length prefixes. */
public final class ByteBufReader {
	private ByteBufReader() {
	}

	/** Reads a four-byte length, refusing a negative one or one past the readable bytes. */
	public static int readLength(ByteBuf buf) {
		int length = buf.readInt();
		if (length < 0 || length > buf.readableBytes()) {
			throw new SerializationBoundsException("length " + length + " exceeds the "
					+ buf.readableBytes() + " readable bytes");
		}
		return length;
	}
}
