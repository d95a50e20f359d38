// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling;

import CommonLibrary.Version;

import java.io.File;

/** Paths of application files. */
public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * The file's path below the nearest directory named by a version, with '/' separators; the plain
	 * path when no such directory holds it.
	 */
	public static String relativePath(File file) {
		for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (Version.fromDirectory(parent).isPresent()) {
				return parent.toPath().relativize(file.toPath()).toString().replace('\\', '/');
			}
		}
		return file.getPath().replace('\\', '/');
	}
}
