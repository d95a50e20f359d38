// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

import CommonLibrary.Serialization.BufferCodec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * An update action that is written to a buffer: its path with '/' separators, then its expected hash
 * (empty for none), then what a subclass adds.
 */
public abstract class FileAction extends UpdateAction {
	protected String expectedHash;
	/** The file under the bound root; null until prepared and after release. */
	protected Path target;

	@Override
	public boolean prepare(Path root) {
		target = resolveWithin(root, path);
		return target != null;
	}

	/** Binds the action to {@code root} and tells whether its file there is not a link. */
	public boolean canApply(Path root) {
		return prepare(root) && !Files.isSymbolicLink(target);
	}

	@Override
	public boolean verify() {
		try {
			if (expectedHash == null) return target != null && !Files.exists(target, LinkOption.NOFOLLOW_LINKS);
			return target != null && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
					&& expectedHash.equalsIgnoreCase(sha256(Files.readAllBytes(target)));
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getExpectedHash() {
		return expectedHash;
	}

	public boolean isPathSet() {
		return path != null && !path.toString().isEmpty();
	}

	/** Unbinds the action; it must be prepared again before it applies. */
	public void release() {
		target = null;
	}

	public void writeTo(ByteBuf buf) {
		BufferCodec.writeByteArray(pathBytes(), buf);
		BufferCodec.writeByteArray(hashBytes(), buf);
	}

	public void readFrom(ByteBuf buf) {
		path = Path.of(new String(BufferCodec.readByteArray(buf), StandardCharsets.UTF_8));
		String hash = new String(BufferCodec.readByteArray(buf), StandardCharsets.US_ASCII);
		expectedHash = hash.isEmpty() ? null : hash;
	}

	public int serializedSize() {
		return BufferCodec.byteArraySize(pathBytes()) + BufferCodec.byteArraySize(hashBytes());
	}

	private byte[] pathBytes() {
		return path.toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8);
	}

	private byte[] hashBytes() {
		return expectedHash == null ? new byte[0] : expectedHash.getBytes(StandardCharsets.US_ASCII);
	}

	/** Actions are equal when they are of one class and write the same bytes. */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.equals(encoded(), ((FileAction) obj).encoded());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded());
	}

	private byte[] encoded() {
		ByteBuf buf = Unpooled.buffer(serializedSize());
		try {
			writeTo(buf);
			byte[] bytes = new byte[buf.readableBytes()];
			buf.readBytes(bytes);
			return bytes;
		} finally {
			buf.release();
		}
	}

	/** The sibling that a new file is written to before it replaces the file at {@code path}. */
	public static Path tempPathOf(Path path) {
		return path == null || path.getFileName() == null ? null : path.resolveSibling(path.getFileName() + ".tmp");
	}

	/**
	 * As {@link #resolve}, and null when a directory between the root and the file is a symbolic link.
	 */
	public static Path resolveWithin(Path root, Path relative) {
		Path resolved = resolve(root, relative);
		if (resolved == null) return null;
		Path base = root.toAbsolutePath().normalize();
		for (Path parent = resolved.getParent(); !parent.equals(base); parent = parent.getParent()) {
			if (Files.isSymbolicLink(parent)) return null;
		}
		return resolved;
	}

	public static boolean isValidSha256(String hash) {
		return hash != null && hash.length() == 64 && hash.chars().allMatch(c -> c < 128 && Character.digit(c, 16) >= 0);
	}

	protected static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is unavailable", e);
		}
	}
}
