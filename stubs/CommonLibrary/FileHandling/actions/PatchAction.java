// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Replaces one range of a file: the {@code removed} bytes at {@code offset}, between the prefix and
 * the suffix that the old and new files share, become {@link #data}.
 */
public class PatchAction extends ContentAction implements PartialFileAction {
	private int offset;
	private int removed;

	public PatchAction() {
	}

	public PatchAction(Path oldFile, Path newFile, Path relative) {
		byte[] oldBytes = readAll(oldFile);
		byte[] newBytes = readAll(newFile);
		int shorter = Math.min(oldBytes.length, newBytes.length);
		int prefix = 0;
		while (prefix < shorter && oldBytes[prefix] == newBytes[prefix]) prefix++;
		int suffix = 0;
		while (suffix < shorter - prefix
				&& oldBytes[oldBytes.length - 1 - suffix] == newBytes[newBytes.length - 1 - suffix]) suffix++;
		path = relative;
		offset = prefix;
		removed = oldBytes.length - prefix - suffix;
		data = Arrays.copyOfRange(newBytes, prefix, newBytes.length - suffix);
		expectedHash = sha256(newBytes);
	}

	@Override
	public boolean isRangeValid(long sourceSize) {
		return offset >= 0 && removed >= 0 && (long) offset + removed <= sourceSize;
	}

	/** The sibling the patched file is written to before it replaces the file. */
	public Path auxiliaryPath() {
		return path == null || path.getFileName() == null ? null : path.resolveSibling(path.getFileName() + ".patch");
	}

	@Override
	protected Path stagingPath() {
		return target.resolveSibling(auxiliaryPath().getFileName());
	}

	@Override
	protected byte[] newContent() throws IOException {
		byte[] source = Files.readAllBytes(target);
		byte[] result = new byte[source.length - removed + data.length];
		System.arraycopy(source, 0, result, 0, offset);
		System.arraycopy(data, 0, result, offset, data.length);
		System.arraycopy(source, offset + removed, result, offset + data.length, source.length - offset - removed);
		return result;
	}

	@Override
	public void writeTo(ByteBuf buf) {
		super.writeTo(buf);
		buf.writeInt(offset);
		buf.writeInt(removed);
	}

	@Override
	public void readFrom(ByteBuf buf) {
		super.readFrom(buf);
		offset = buf.readInt();
		removed = buf.readInt();
	}

	@Override
	public int serializedSize() {
		return super.serializedSize() + 2 * Integer.BYTES;
	}
}
