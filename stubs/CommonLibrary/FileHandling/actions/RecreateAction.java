// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

import java.nio.file.Path;

/** Writes a user-owned file anew with the whole new content. */
public class RecreateAction extends CopyAction {
	public RecreateAction() {
	}

	public RecreateAction(Path oldFile, Path newFile, Path relative) {
		super(newFile, relative);
	}
}
