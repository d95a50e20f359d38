// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One step of an update on the file at {@link #path}, relative to a root: {@link #prepare} binds it to
 * a root, {@link #apply} changes the file, {@link #verify} checks the result.
 */
public abstract class UpdateAction {
	public Path path;

	/** Binds the action to the file under {@code root}; false when its path cannot be used there. */
	public abstract boolean prepare(Path root);

	public abstract void apply() throws IOException;

	/** Whether the bound file is in the state the action leaves. */
	public abstract boolean verify();

	/** SHA-256 hex of the file the action leaves, or null when it leaves none. */
	public abstract String getExpectedHash();

	/** The absolute, normalized path of {@code relative} under {@code root}, or null when it leaves the root. */
	public static Path resolve(Path root, Path relative) {
		if (root == null || relative == null || relative.isAbsolute()) return null;
		Path base = root.toAbsolutePath().normalize();
		Path resolved = base.resolve(relative).normalize();
		return resolved.startsWith(base) && !resolved.equals(base) ? resolved : null;
	}

	/** As {@link #resolve}, creating the parent directories. */
	public static Path resolveForWrite(Path root, Path relative) throws IOException {
		Path resolved = resolve(root, relative);
		if (resolved != null) Files.createDirectories(resolved.getParent());
		return resolved;
	}

	public static Path normalize(Path path) {
		return path == null ? null : path.normalize();
	}
}
