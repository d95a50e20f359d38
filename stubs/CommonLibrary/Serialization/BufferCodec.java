// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

import CommonLibrary.Version;
import CommonLibrary.VersionRange;

import io.netty.buffer.ByteBuf;

/**
 * Encodings of shared values: a byte array as its four-byte length and its bytes; a version range as
 * its two versions, each three four-byte numbers (24 bytes).
 */
public final class BufferCodec {
	private BufferCodec() {
	}

	public static void writeByteArray(byte[] bytes, ByteBuf buf) {
		buf.writeInt(bytes.length);
		buf.writeBytes(bytes);
	}

	public static byte[] readByteArray(ByteBuf buf) {
		byte[] bytes = new byte[ByteBufReader.readLength(buf)];
		buf.readBytes(bytes);
		return bytes;
	}

	public static int byteArraySize(byte[] bytes) {
		return Integer.BYTES + bytes.length;
	}

	public static void writeVersionRange(VersionRange range, ByteBuf buf) {
		writeVersion(range.from(), buf);
		writeVersion(range.to(), buf);
	}

	public static VersionRange readVersionRange(ByteBuf buf) {
		return new VersionRange(readVersion(buf), readVersion(buf));
	}

	private static void writeVersion(Version version, ByteBuf buf) {
		buf.writeInt(version.major());
		buf.writeInt(version.minor());
		buf.writeInt(version.patch());
	}

	private static Version readVersion(ByteBuf buf) {
		return new Version(buf.readInt(), buf.readInt(), buf.readInt());
	}
}
