package app.update;

import java.io.IOException;
import java.nio.file.Path;

/** Moves a prepared replacement over the installed file. */
interface FileMover {
	/**
	 * Must replace target in one step; source must not remain at its path afterwards.
	 */
	void move(Path source, Path target) throws IOException;
}
