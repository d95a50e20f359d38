// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Reads a directory's {@code MetaData/program.hashes}: one {@code relative/path=hash} line per file,
 * the hash a decimal long.
 */
public class HashFileReader {
	/** The hash file itself, which lists no hash of its own. */
	public static final Predicate<Path> EXCLUDED = Path.of("MetaData", "program.hashes")::equals;

	/** The hashes by relative path; empty when the file does not exist. */
	public Object2LongMap<String> read(File file) {
		Object2LongMap<String> hashes = new Object2LongOpenHashMap<>();
		if (!file.isFile()) return hashes;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int separator = line.lastIndexOf('=');
				if (separator > 0) {
					hashes.put(line.substring(0, separator), Long.parseLong(line.substring(separator + 1).trim()));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return hashes;
	}
}
