/*
 * Streams a staged ProgramUpdater download into a same-directory sibling of the installed file,
 * hashing it on the way. The sibling is moved over the installed file only after two checks pass:
 * the streamed digest and a fresh read of the sibling must both match the expected SHA-256. After
 * the move the installed file is hashed again. The staged file is deleted only if that check
 * passes and its path still resolves the same way. Each path goes through resolveInside and must
 * be an ordinary file.
 */
package app.update;

import CommonLibrary.FileHandling.actions.FileAction;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Installs ProgramUpdater through a verified, same-directory prepared replacement.
 *
 * <p>The staged download is first streamed to a sibling of the installed file and verified against
 * the expected digest. Only then is it moved over the installed file with an atomic same-directory
 * replacement. The final installed bytes are read back and verified before the staged source is
 * deleted.
 */
final class ProgramUpdaterInstaller {

    /**
     * The mover that installVerified passes on; installWith accepts any other FileMover in its
     * place.
     */
    private static final FileMover DEFAULT_MOVER = new AtomicFileMover();

    private ProgramUpdaterInstaller() {}

    /**
     * Replaces ProgramUpdater with the already downloaded staged file when the staged bytes match the
     * expected SHA-256. Returns false when no staged file exists.
     */
    static boolean installVerified(Path installDir, Path staging, String expectedSHA256) {
        return installWith(installDir, staging, expectedSHA256, DEFAULT_MOVER);
    }

    @SneakyThrows
    static boolean installWith(Path installDir, Path staging, String expectedSHA256, FileMover mover) {
        final Path stagedRelative = UpdaterFiles.STAGED_NAME;
        Path staged = resolveInside(staging, stagedRelative);
        // No staged file means nothing to install, so this returns false before the digest or
        // mover is checked. With NOFOLLOW_LINKS a symbolic link counts as present and then fails
        // the regular-file check.
        if (!Files.exists(staged, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        // Checked before any file is created, so a bad digest writes nothing.
        if (!FileAction.isValidSha256(expectedSHA256)) {
            throw new IOException("Missing expected ProgramUpdater SHA-256 binding");
        }
        if (mover == null) {
            throw new IOException("ProgramUpdater atomic replacement operation is missing");
        }
        requireRegularFile(staged, "staged ProgramUpdater");

        final Path installedRelative = UpdaterFiles.STAGED_NAME;
        final Path installed = resolveInside(installDir, installedRelative);
        if (Files.exists(installed, LinkOption.NOFOLLOW_LINKS)) {
            requireRegularFile(installed, "installed ProgramUpdater");
        }

        final Path replacementRelative = UpdaterFiles.REPLACEMENT_NAME;
        final Path replacement = resolveInside(installDir, replacementRelative);
        // Both paths come from installDir; requiring the same parent keeps the final move inside
        // one directory, which the atomic move needs.
        if (!replacement.getParent().equals(installed.getParent())) {
            throw new IOException("ProgramUpdater replacement must be a same-directory sibling");
        }

        // Tracks whether the finally block must remove the sibling; primary keeps the first
        // failure so that a cleanup error is attached to it as suppressed instead of replacing it.
        boolean replacementCreated = false;
        Throwable primary = null;
        try {
            // stageAndHash deletes its own partial copy when it fails, so the flag turns true only
            // after it returns.
            String stagedDigest = stageAndHash(staging, staged, replacement, stagedRelative);
            replacementCreated = true;
            if (!UpdaterFiles.digestMatches(expectedSHA256, stagedDigest)) {
                throw new IOException("Prepared ProgramUpdater does not match its "
                        + "authenticated SHA-256");
            }
            // Hashes the sibling again from disk, so the check covers the bytes actually stored,
            // not only those read from the staged file.
            if (!UpdaterFiles.digestMatches(expectedSHA256,
                    UpdaterFiles.digestOf(installDir, replacementRelative))) {
                throw new IOException("Prepared ProgramUpdater does not match its "
                        + "authenticated SHA-256");
            }
            mover.move(replacement, installed);
            // After a successful move the sibling path no longer holds the file; if move throws,
            // the flag stays true and the sibling is deleted below.
            replacementCreated = false;
            // Read the installed bytes back after the move.
            if (!UpdaterFiles.digestMatches(expectedSHA256,
                    UpdaterFiles.installedDigest(installDir))) {
                // Throwing here leaves the new file installed and keeps the staged file, since its
                // deletion comes later.
                throw new IOException("Atomically installed ProgramUpdater failed verification");
            }
            // Re-resolve the staged path right before deleting it.
            if (!staged.equals(resolveInside(staging, stagedRelative))) {
                throw new IOException("Staged ProgramUpdater path changed before cleanup");
            }
            Files.delete(staged);
            return true;
        } catch (IOException | RuntimeException exception) {
            primary = exception;
            throw exception;
        } finally {
            if (replacementCreated) {
                try {
                    Files.deleteIfExists(replacement);
                } catch (IOException exception) {
                    if (primary == null) {
                        // With no recorded failure, the cleanup error is thrown on its own.
                        throw exception;
                    }
                    primary.addSuppressed(exception);
                }
            }
        }
    }

    private static String stageAndHash(Path staging, Path staged, Path replacement,
                                       Path stagedRelative) throws IOException {
        final MessageDigest digest = newSha256();
        boolean replacementCreated = false;
        boolean complete = false;
        Throwable primary = null;
        try {
            try (FileChannel source = FileChannel.open(staged, StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS)) {
                if (!staged.equals(resolveInside(staging, stagedRelative))) {
                    throw new IOException("Staged ProgramUpdater path changed while opening");
                }
                // CREATE_NEW fails if the sibling already exists, so a leftover file is never
                // overwritten. The flag is set only after open succeeds, so cleanup never deletes
                // a file this call did not create.
                FileChannel target = FileChannel.open(replacement, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                replacementCreated = true;
                try (FileChannel replacementChannel = target) {
                    ByteBuffer buffer = ByteBuffer.allocateDirect(65536);
                    long written = 0L;
                    while (true) {
                        int read = source.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        if (read == 0) {
                            continue;
                        }
                        written += read;
                        buffer.flip();
                        // The read-only view lets the digest consume the bytes without moving the
                        // buffer's position, so the write loop still sees all of them.
                        digest.update(buffer.asReadOnlyBuffer());
                        while (buffer.hasRemaining()) {
                            replacementChannel.write(buffer);
                        }
                        buffer.clear();
                    }
                    // For example, if each read fills the buffer, a 150,000-byte file arrives as
                    // 65,536, 65,536 and 18,928 bytes, and the copy must then measure 150,000.
                    if (replacementChannel.size() != written) {
                        throw new IOException("Prepared ProgramUpdater copy was incomplete");
                    }
                    // Flushes content and metadata to storage before the file is hashed again.
                    replacementChannel.force(true);
                }
            }
            requireRegularFile(replacement, "prepared ProgramUpdater replacement");
            complete = true;
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | RuntimeException exception) {
            primary = exception;
            throw exception;
        } finally {
            // A finished copy is left for installWith to move or remove; only an unfinished one is
            // deleted here.
            if (replacementCreated && !complete) {
                try {
                    Files.deleteIfExists(replacement);
                } catch (IOException exception) {
                    if (primary == null) {
                        throw exception;
                    }
                    primary.addSuppressed(exception);
                }
            }
        }
    }

    @SneakyThrows
    private static Path resolveInside(Path base, Path relative) {
        // A null result from FileAction.resolveWithin is turned into an IOException.
        Path resolved = FileAction.resolveWithin(base, relative);
        if (resolved == null) {
            throw new IOException("ProgramUpdater path escapes or traverses a link: " + relative);
        }
        return resolved;
    }

    private static void requireRegularFile(Path path, String label) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(path)) {
            throw new IOException("Expected an ordinary " + label + ": " + path);
        }
    }

    static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Every supported JDK must provide SHA-256", exception);
        }
    }
}
