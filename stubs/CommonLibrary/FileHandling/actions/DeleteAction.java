// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

import java.io.IOException;
import java.nio.file.Files;

/** Removes the file at its path. */
public class DeleteAction extends FileAction {
	@Override
	public void apply() throws IOException {
		Files.deleteIfExists(target);
	}
}
