// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** File helpers that throw unchecked exceptions. */
public final class FileUtil {
	private FileUtil() {
	}

	public static void createDirectories(Path directory) {
		try {
			Files.createDirectories(directory);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Path resolve(Path base, String... names) {
		Path path = base;
		for (String name : names) {
			path = path.resolve(name);
		}
		return path;
	}
}
