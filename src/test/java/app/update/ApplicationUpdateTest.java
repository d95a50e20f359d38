package app.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CommonLibrary.FileHandling.actions.CopyAction;
import CommonLibrary.FileHandling.actions.FileAction;
import CommonLibrary.FileHandling.actions.PatchAction;
import CommonLibrary.FileHandling.actions.RecreateAction;
import CommonLibrary.Serialization.SerializationBoundsException;
import CommonLibrary.Version;
import CommonLibrary.VersionRange;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for ApplicationUpdate: building an update between two install directories, signing it,
 * serializing it, applying or staging it, and finding install directories.
 */
class ApplicationUpdateTest {
    /**
     * The rules text is long enough that a one-word change is recorded as a patch, while the
     * two-byte short.txt change is a copy.
     */
    private static final String RULES = "Each player moves one piece per turn. ".repeat(20);
    private static final Version FROM = new Version(1, 0, 0);
    private static final Version TO = new Version(1, 1, 0);

    @TempDir
    Path app;

    /** Writes the files and a MetaData/program.hashes with a hash of each. */
    private static void writeVersion(Path dir, Map<String, String> files) throws IOException {
        StringBuilder hashes = new StringBuilder();
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.createDirectories(dir.resolve(file.getKey()).getParent());
            Files.writeString(dir.resolve(file.getKey()), file.getValue());
            // String.hashCode is enough here: program.hashes only needs to differ when the content
            // differs, which the directory fallback test relies on.
            hashes.append(file.getKey()).append('=').append(file.getValue().hashCode()).append('\n');
        }
        Files.createDirectories(dir.resolve("MetaData"));
        Files.writeString(dir.resolve("MetaData/program.hashes"), hashes);
    }

    /** An installed 1.0.0 and a new 1.1.0 under {@code base}, and the update between them. */
    private static ApplicationUpdate fixture(Path base) throws IOException {
        Map<String, String> old = new LinkedHashMap<>(Map.of("ProgramUpdater.jar", "updater 1", "rules.txt", RULES,
                "short.txt", "ab", "settings", "theme=dark", "same.txt", "unchanged", "cache.aot", "aot 1"));
        writeVersion(base.resolve("1.0.0"), old);
        Map<String, String> changed = new LinkedHashMap<>(old);
        changed.putAll(Map.of("ProgramUpdater.jar", "updater 2", "rules.txt", RULES.replaceFirst("one", "two"),
                "short.txt", "xy", "settings", "theme=light", "cache.aot", "aot 2", "lib/new.txt", "added",
                "ProgramUpdater.jar.new", "leftover"));
        writeVersion(base.resolve("1.1.0"), changed);
        return ApplicationUpdate.create(base.resolve("1.0.0"), base.resolve("1.1.0"), 3, new VersionRange(FROM, TO));
    }

    private static FileAction action(ApplicationUpdate update, String path) {
        // Fails the test if no action has that path.
        return update.getActions().stream().filter(a -> a.path.equals(Path.of(path))).findFirst().orElseThrow();
    }

    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
    }

    @Test
    void createRecordsOneActionPerChangedFile() throws Exception {
        ApplicationUpdate update = fixture(app);

        Map<String, Class<?>> kinds = new LinkedHashMap<>();
        update.getActions().forEach(a -> kinds.put(a.path.toString(), a.getClass()));
        // same.txt is unchanged and gets no action. cache.aot changes and ProgramUpdater.jar.new
        // is new, yet neither gets an action.
        assertEquals(Map.of("ProgramUpdater.jar", PatchAction.class, "lib/new.txt", CopyAction.class,
                "rules.txt", PatchAction.class, "settings", RecreateAction.class, "short.txt", CopyAction.class), kinds);
    }

    @Test
    void signatureCoversApplicationKeyFieldsAndMode() throws Exception {
        ApplicationUpdate update = fixture(app);
        KeyPair release = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // An unsigned update never verifies.
        assertFalse(update.verifySignature(7, release.getPublic()));
        update.sign(7, release.getPrivate());

        assertTrue(update.verifySignature(7, release.getPublic()));
        // The leading int, the key, the version field and the signing mode each break the
        // signature when changed.
        assertFalse(update.verifySignature(8, release.getPublic()));
        assertFalse(update.verifySignature(7, other.getPublic()));
        update.version++;
        assertFalse(update.verifySignature(7, release.getPublic()));
        update.version--;

        // An empty result means the update may be applied. Otherwise the text names the reason:
        // signature, installed version mismatch, or a target that is not newer.
        assertEquals(Optional.empty(), update.checkUpdate(7, FROM, release.getPublic()));
        assertTrue(update.checkUpdate(8, FROM, release.getPublic()).orElseThrow().contains("signature"));
        assertTrue(update.checkUpdate(7, new Version(1, 0, 1), release.getPublic()).orElseThrow().contains("not the installed version"));
        ApplicationUpdate sideways = new ApplicationUpdate(3, new VersionRange(FROM, FROM));
        sideways.sign(7, release.getPrivate());
        assertTrue(sideways.checkUpdate(7, FROM, release.getPublic()).orElseThrow().contains("not newer"));

        SigningMode mode = SigningMode.VARIANTS.get(1);
        update.sign(7, mode, release.getPrivate());
        assertFalse(update.verifySignature(7, release.getPublic()));
        assertTrue(update.verifySignature(7, mode, release.getPublic()));
    }

    @Test
    void serializesToAnEqualUpdateOfTheStatedSize() throws Exception {
        ApplicationUpdate update = fixture(app);
        update.sign(7, KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        ByteBuf buf = Unpooled.buffer();
        update.write(buf);
        // getSerializedSize must match the bytes actually written.
        assertEquals(update.getSerializedSize(), buf.readableBytes());

        ApplicationUpdate read = new ApplicationUpdate();
        read.read(buf);
        assertEquals(update, read);
        assertArrayEquals(update.signature, read.signature);

        // An action count above MAX_ACTIONS, and action type byte 4, are both refused while
        // reading.
        ByteBuf tooMany = Unpooled.buffer().writeInt(UpdateActionList.MAX_ACTIONS + 1);
        assertThrows(SerializationBoundsException.class, () -> new ApplicationUpdate().read(tooMany));
        ByteBuf unknownType = Unpooled.buffer().writeInt(1).writeByte(4);
        assertThrows(SerializationBoundsException.class, () -> new ApplicationUpdate().read(unknownType));
    }

    private static void assertNewFiles(Path target) throws IOException {
        assertEquals(RULES.replaceFirst("one", "two"), Files.readString(target.resolve("rules.txt")));
        assertEquals("xy", Files.readString(target.resolve("short.txt")));
        assertEquals("theme=light", Files.readString(target.resolve("settings")));
        assertEquals("added", Files.readString(target.resolve("lib/new.txt")));
    }

    @Test
    void applyAndStageBuildTheNewVersionAndInstallTheProgramUpdater() throws Exception {
        List<String> log = new ArrayList<>();
        ApplicationUpdate update = fixture(app.resolve("a"));
        // Applying builds the new version in the target and installs the new ProgramUpdater into
        // the installed directory. The staged hash is the SHA-256 of its new content.
        UpdateOutcome outcome = update.applyUpdate(app.resolve("a/1.0.0"), app.resolve("a/next"), log::add);

        assertEquals(Optional.empty(), outcome.failedPath(), log::toString);
        assertEquals(sha256("updater 2"), outcome.staged().orElseThrow().getHash());
        assertEquals("updater 2", Files.readString(app.resolve("a/1.0.0/ProgramUpdater.jar")));
        assertNewFiles(app.resolve("a/next"));

        ApplicationUpdate staged = fixture(app.resolve("b"));
        // Staging must give the same files, with an empty result on success.
        assertEquals(Optional.empty(), staged.stage(app.resolve("b/1.0.0"), app.resolve("b/next"), log::add));
        assertEquals("updater 2", Files.readString(app.resolve("b/1.0.0/ProgramUpdater.jar")));
        assertNewFiles(app.resolve("b/next"));
    }

    @Test
    void refusesBadActionsWithTheirPathAndReason() throws Exception {
        // Each key is the text the log must contain. The first two cases change only the action
        // path, while the rest damage the source of rules.txt: a symlink, a deleted file, and a
        // file cut to four bytes so the patch range lies past its end.
        Map<String, Consumer<Path>> cases = new LinkedHashMap<>();
        cases.put("malformed", base -> {
        });
        cases.put("reserved", base -> {
        });
        cases.put("not a regular file", base -> run(() -> {
            Files.move(base.resolve("1.0.0/rules.txt"), base.resolve("elsewhere.txt"));
            Files.createSymbolicLink(base.resolve("1.0.0/rules.txt"), base.resolve("elsewhere.txt"));
        }));
        cases.put("source is not", base -> run(() -> Files.delete(base.resolve("1.0.0/rules.txt"))));
        cases.put("partial-file range", base -> run(() -> Files.writeString(base.resolve("1.0.0/rules.txt"), "Each")));
        Map<String, String> paths = Map.of("malformed", "../outside.txt", "reserved", "ProgramUpdater.jar.new");

        for (Map.Entry<String, Consumer<Path>> refusal : cases.entrySet()) {
            Path base = app.resolve(refusal.getKey());
            ApplicationUpdate update = fixture(base);
            refusal.getValue().accept(base);
            String path = paths.getOrDefault(refusal.getKey(), "rules.txt");
            action(update, "rules.txt").path = Path.of(path);
            List<String> log = new ArrayList<>();

            UpdateOutcome outcome = update.applyUpdate(base.resolve("1.0.0"), base.resolve("next"), log::add);
            assertEquals(Optional.of(Path.of(path)), outcome.failedPath(), refusal.getKey());
            assertTrue(log.toString().contains(path) && log.toString().contains(refusal.getKey()), log::toString);
            // No refusal may touch the installed ProgramUpdater.
            assertEquals("updater 1", Files.readString(base.resolve("1.0.0/ProgramUpdater.jar")));
        }
    }

    private interface IoStep {
        void run() throws IOException;
    }

    private static void run(IoStep step) {
        try {
            step.run();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void aStagedProgramUpdaterWithAnotherHashIsNotInstalled() throws Exception {
        writeVersion(app.resolve("installed"), Map.of("ProgramUpdater.jar", "updater 1"));
        writeVersion(app.resolve("staging"), Map.of("ProgramUpdater.jar", "updater 2"));

        // A hash mismatch must throw, leave the installed jar unchanged and leave no .new file
        // behind.
        assertThrows(IOException.class, () -> ProgramUpdaterInstaller.installVerified(app.resolve("installed"),
                app.resolve("staging"), sha256("updater 3")));
        assertEquals("updater 1", Files.readString(app.resolve("installed/ProgramUpdater.jar")));
        assertFalse(Files.exists(app.resolve("installed/ProgramUpdater.jar.new")));
    }

    @Test
    void installDirectoriesFallBackToAnOlderVersionWithMatchingHashes() throws Exception {
        // Variant files sit under <version>/Systems/<directory name>.
        SigningMode tables = SigningMode.VARIANTS.get(0);
        SigningMode wdl = SigningMode.VARIANTS.get(1);
        writeVersion(app.resolve("1.0.0"), Map.of("a.txt", "a"));
        writeVersion(app.resolve("2.0.0/Systems/" + tables.getDirectoryName()), Map.of("t.rtbw", "t"));
        writeVersion(app.resolve("2.0.0/Systems/" + wdl.getDirectoryName()), Map.of("w.rtbw", "w"));
        writeVersion(app.resolve("2.1.0/Systems/" + tables.getDirectoryName()), Map.of("t.rtbw", "t"));
        Version one = new Version(1, 0, 0);
        Version two = new Version(2, 0, 0);
        Version later = new Version(2, 1, 0);

        // 1.0.0 has no wdl files, so there is nothing to install from for that mode.
        assertEquals(List.of(app.resolve("1.0.0")), ApplicationUpdate.listInstallDirs(app, one, SigningMode.DEFAULT));
        assertEquals(List.of(), ApplicationUpdate.listInstallDirs(app, one, wdl));
        assertEquals(Optional.of(one), ApplicationUpdate.findPreviousVersion(app, one, SigningMode.DEFAULT));
        // wdl is missing from 2.1.0, so it is taken from 2.0.0, which is allowed because tables
        // hash the same in both versions. Changing the tables in 2.1.0 removes that fallback.
        assertEquals(List.of(app.resolve("2.1.0"), app.resolve("2.1.0/Systems/" + tables.getDirectoryName())),
                ApplicationUpdate.listInstallDirs(app, later, tables));
        assertEquals(List.of(app.resolve("2.1.0"), app.resolve("2.0.0/Systems/" + wdl.getDirectoryName())),
                ApplicationUpdate.listInstallDirs(app, later, wdl));
        assertEquals(Optional.of(two), ApplicationUpdate.findPreviousVersion(app, later, wdl));

        writeVersion(app.resolve("2.1.0/Systems/" + tables.getDirectoryName()), Map.of("t.rtbw", "changed"));
        assertEquals(List.of(), ApplicationUpdate.listInstallDirs(app, later, wdl));
        assertEquals(Optional.empty(), ApplicationUpdate.findPreviousVersion(app, later, wdl));
    }

    @Test
    void findConflictReportsAFileThatIsNotInTheUpdatedState() throws Exception {
        ApplicationUpdate update = fixture(app);
        Path updated = app.resolve("1.1.0");
        // The update is serialized before short.txt is changed, so the copy read back describes
        // the unchanged state.
        ByteBuf copy = Unpooled.buffer();
        update.write(copy);
        assertEquals(Optional.empty(), update.findConflict(updated));

        Files.writeString(updated.resolve("short.txt"), "zz");
        ApplicationUpdate same = new ApplicationUpdate();
        same.read(copy);
        assertEquals(Optional.of(Path.of("short.txt")), same.findConflict(updated));
    }
}
