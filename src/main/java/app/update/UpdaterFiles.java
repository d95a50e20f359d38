package app.update;

import CommonLibrary.FileHandling.actions.FileAction;
import CommonLibrary.FileHandling.actions.UpdateAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

/**
 * The ProgramUpdater's files. Its staged copy under a new version directory and its installed copy
 * under the installed directory share one relative path; the replacement is a sibling the installer
 * writes before it moves it over the installed copy.
 */
final class UpdaterFiles {
    static final Path PROGRAM_UPDATER_PATH = Path.of("ProgramUpdater.jar");
    /**
     * The staged copy keeps the installed copy's relative name, so the same path addresses both
     * under their own directories.
     */
    static final Path STAGED_NAME = PROGRAM_UPDATER_PATH;
    static final Path REPLACEMENT_NAME = Path.of("ProgramUpdater.jar.new");

    private UpdaterFiles() {
    }

    /** Whether an update may not touch the path, being the updater's own. */
    static boolean isReserved(Path path) {
        return isUpdaterOwned(path);
    }

    /** Whether the path is one of the updater's own files; the ProgramUpdater itself is not. */
    static boolean isUpdaterOwned(Path path) {
        // Only the .new replacement counts as reserved; the path is compared after
        // UpdateAction.normalize, so the ProgramUpdater itself stays updatable.
        return REPLACEMENT_NAME.equals(UpdateAction.normalize(path));
    }

    /**
     * Verified when an action targets the ProgramUpdater and the copy staged under {@code targetDir}
     * has its expected hash; otherwise unverified, with the installed ProgramUpdater's hash.
     */
    static StagingResult stageUpdater(Path sourceDir, Path targetDir, List<? extends UpdateAction> actions) throws IOException {
        for (UpdateAction action : actions) {
            // Several actions may name the ProgramUpdater. The first one whose expected hash
            // matches the staged copy wins, and a mismatch moves on to the next action.
            if (PROGRAM_UPDATER_PATH.equals(UpdateAction.normalize(action.path))) {
                // The staged file is read whole and rehashed for every action that names it.
                String stagedHash = digestOf(targetDir, STAGED_NAME);
                if (digestMatches(action.getExpectedHash(), stagedHash)) return new StagingResult(true, stagedHash);
            }
        }
        // The fallback hashes the copy in sourceDir, not targetDir; a missing installed file
        // raises an IOException here.
        return new StagingResult(false, installedDigest(sourceDir));
    }

    static String hashOf(Path dir) throws IOException {
        return installedDigest(dir);
    }

    static String installedDigest(Path dir) throws IOException {
        return digestOf(dir, PROGRAM_UPDATER_PATH);
    }

    /** Lower-case SHA-256 hex of the file at {@code relative} under {@code dir}. */
    static String digestOf(Path dir, Path relative) throws IOException {
        Path file = FileAction.resolveWithin(dir, relative);
        // A null from resolveWithin becomes an IOException, so callers handle a refused path the
        // same way as a failed read.
        if (file == null) throw new IOException("Path escapes or traverses a link: " + relative);
        // HexFormat.of() gives lower-case hex: a 32-byte digest becomes 64 characters.
        return HexFormat.of().formatHex(ProgramUpdaterInstaller.newSha256().digest(Files.readAllBytes(file)));
    }

    /** As {@link HexKeys#keysMatch}: SHA-256 hex digests in either letter case; false when either is null. */
    static boolean digestMatches(String expected, String actual) {
        return HexKeys.keysMatch(expected, actual);
    }
}
