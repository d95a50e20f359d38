// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

import CommonLibrary.Serialization.BufferCodec;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** An action that leaves new content at its path, built from {@link #data}. */
public abstract class ContentAction extends FileAction {
	public byte[] data;

	/** The content the action leaves. */
	protected abstract byte[] newContent() throws IOException;

	/** Where the new content is written before it replaces the file. */
	protected Path stagingPath() {
		return tempPathOf(target);
	}

	@Override
	public void apply() throws IOException {
		Path staging = stagingPath();
		Files.write(staging, newContent());
		Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Also drops the content, so a released action cannot be applied again. */
	@Override
	public void release() {
		super.release();
		data = null;
	}

	@Override
	public void writeTo(ByteBuf buf) {
		super.writeTo(buf);
		BufferCodec.writeByteArray(data, buf);
	}

	@Override
	public void readFrom(ByteBuf buf) {
		super.readFrom(buf);
		data = BufferCodec.readByteArray(buf);
	}

	@Override
	public int serializedSize() {
		return super.serializedSize() + BufferCodec.byteArraySize(data);
	}

	protected static byte[] readAll(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
