// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

import java.nio.file.Path;

/** Writes the whole new content of a file. */
public class CopyAction extends ContentAction implements OptionalSourceAction {
	public CopyAction() {
	}

	/** Takes the content of {@code file} for the file at {@code relative}. */
	public CopyAction(Path file, Path relative) {
		path = relative;
		data = readAll(file);
		expectedHash = sha256(data);
	}

	@Override
	protected byte[] newContent() {
		return data;
	}
}
