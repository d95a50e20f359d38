// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** An application version, major.minor.patch, which also names its version directory. */
public record Version(int major, int minor, int patch) {

	public boolean isNewerThan(Version other) {
		if (major != other.major) return major > other.major;
		if (minor != other.minor) return minor > other.minor;
		return patch > other.patch;
	}

	/** The versions whose directories stand in the application data directory. */
	public static List<Version> listInstalled(Path appDataDir) {
		if (!Files.isDirectory(appDataDir)) return List.of();
		try (Stream<Path> children = Files.list(appDataDir)) {
			return children.filter(Files::isDirectory)
					.map(child -> fromDirectory(child.toFile()))
					.flatMap(Optional::stream)
					.toList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The version a directory's name gives, or empty when the name is not a version. */
	public static Optional<Version> fromDirectory(File directory) {
		String name = directory.getName();
		if (!name.matches("\\d{1,9}\\.\\d{1,9}\\.\\d{1,9}")) return Optional.empty();
		String[] parts = name.split("\\.");
		return Optional.of(new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
