package app.update;

import CommonLibrary.FileHandling.FileUtil;
import CommonLibrary.FileHandling.HashFileReader;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The regular files of one or more directories, by path relative to their directory and in
 * {@link ApplicationUpdate#ENTRY_ORDER}, with the hashes that each directory's
 * {@code MetaData/program.hashes} records.
 */
final class UpdateFileSet {
    final List<NamedValue<File>> entries = new ArrayList<>();
    final Object2LongMap<String> hashes = new Object2LongOpenHashMap<>();
    private final List<Path> dirs;

    UpdateFileSet(List<Path> dirs) {
        this.dirs = dirs;
        HashFileReader reader = new HashFileReader();
        for (Path dir : dirs) {
            // Absent directories are skipped. An empty or all-missing list therefore gives no
            // entries and no hashes.
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                // NOFOLLOW_LINKS leaves symbolic links out, even those that point to regular
                // files.
                files.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                        .forEach(file -> entries.add(new NamedValue<>(dir.relativize(file), file.toFile())));
            } catch (IOException e) {
                // Rethrown unchecked because the constructor declares no IOException.
                throw new UncheckedIOException(e);
            }
            // putAll lets a later directory's hash replace an earlier one under the same name,
            // while fileFor prefers the first directory that has the file.
            hashes.putAll(reader.read(FileUtil.resolve(dir, "MetaData", "program.hashes").toFile()));
        }
        // The entries are sorted once, after every directory has been walked. Entries from
        // different directories therefore interleave by ENTRY_ORDER, and the same name may appear
        // twice.
        entries.sort(ApplicationUpdate.ENTRY_ORDER);
    }

    /** The file at {@code relative} in the first directory that has it; a non-existent file otherwise. */
    File fileFor(Path relative) {
        for (Path dir : dirs) {
            File file = dir.resolve(relative).toFile();
            if (file.exists()) return file;
        }
        // With no directories, the relative path resolves against the process working directory.
        return dirs.isEmpty() ? relative.toFile() : dirs.get(0).resolve(relative).toFile();
    }
}
