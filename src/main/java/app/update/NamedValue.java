package app.update;

import java.io.File;
import java.nio.file.Path;

/**
 * A file of an update's file set under its path relative to the set's directory.
 */
public final class NamedValue<T extends File> {
    private final Path path;
    private final T file;

    NamedValue(Path path, T file) {
        this.path = path;
        this.file = file;
    }

    /** The relative path in the '/' form of the hash files. */
    public String getName() {
        // Backslash separators become '/', so one relative file gets the same name on every
        // platform and can be looked up among the hash keys.
        return path.toString().replace('\\', '/');
    }

    public Path getPath() {
        return path;
    }

    public T getFile() {
        return file;
    }
}
