/*
 * Represents an application update as a list of file actions, a version number and a
 * source-to-target version range, serialised to Netty buffers after the inherited action list.
 * Signing and verification use a separate payload: a fixed magic header, the application ID, the
 * actions, the version and the range, plus a mode byte for non-default signing modes. checkUpdate
 * accepts an update only if that signature holds, the range starts at the installed version and it
 * ends at a newer one. stageFiles validates all actions and copies their sources, then prepares,
 * applies and verifies them in three passes; stage and applyUpdate add ProgramUpdater installation
 * on top. Static helpers build updates by comparing hash maps of old and new directories, and find
 * which version's systems directory holds a signing mode's payload.
 */
package app.update;

import CommonLibrary.FileHandling.FileUtil;
import CommonLibrary.FileHandling.HashFileReader;
import CommonLibrary.FileHandling.actions.OptionalSourceAction;
import CommonLibrary.FileHandling.actions.PartialFileAction;
import CommonLibrary.FileHandling.actions.UpdateAction;
import CommonLibrary.Serialization.BufferCodec;
import CommonLibrary.Version;
import CommonLibrary.VersionRange;
import CommonLibrary.crypto.Signatures;
import CommonLibrary.logging.LogSink;

import app.assistance.MessageDescriber;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class ApplicationUpdate extends UpdateActionList {
    /**
     * Root-level names that are user-owned and are passed along with every recorded change.
     */
    private static final Set<String> PRESERVED_NAMES = Set.of("settings", "language", "appearance");

    /**
     * Compared against a lower-cased file name in isAotFile, so it must stay lower case.
     */
    private static final String AOT_EXTENSION = ".aot";

    /**
     * First bytes of every signing payload; the trailing NUL is part of it, and changing any byte
     * changes the payload so that every existing signature fails to verify.
     */
    private static final byte[] HEADER_MAGIC = "BoardGames/ApplicationUpdate/v3\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * Written as an int after the action list, both in the wire form and in the signing payload.
     */
    public int version;
    /**
     * checkUpdate requires from() to equal the installed version and to() to be strictly newer;
     * the range is also part of the signed payload.
     */
    public VersionRange versionRange;

    /**
     * The release key's signature over the application ID, the action list, the version, the version range and the
     * optional signing mode.
     */
    public byte[] signature = new byte[0];

    /**
     * Subdirectory of a version directory whose per-mode subfolders hold optional payloads, each
     * with its own MetaData/program.hashes.
     */
    public static final String SYSTEMS_FOLDER = "Systems";

    /**
     * Used before read fills the fields from a buffer; until then versionRange is null.
     */
    public ApplicationUpdate() {
    }

    public ApplicationUpdate(int version, VersionRange versionRange) {
        this.version = version;
        this.versionRange = versionRange;
    }

    @Override
    public void write(ByteBuf buf) {
        // The order here (actions, version, range, signature) must match read exactly, or every
        // later field is misread.
        super.write(buf);
        buf.writeInt(version);
        BufferCodec.writeVersionRange(versionRange, buf);
        BufferCodec.writeByteArray(signature, buf);
    }

    @Override
    public void read(ByteBuf buf) {
        // The signature length is not checked here, unlike setSignature; a wrong length only shows
        // up later as a failed verifySignature.
        super.read(buf);
        version = buf.readInt();
        versionRange = BufferCodec.readVersionRange(buf);
        signature = BufferCodec.readByteArray(buf);
    }

    @Override
    public int getSerializedSize() {
        // Fixed part is 4 bytes for the version and 24 for the range (two versions of three ints) on
        // top of the action list; the signature's own length prefix comes from BufferCodec.byteArraySize.
        return super.getSerializedSize() + 4 + 24 + BufferCodec.byteArraySize(signature);
    }

    /**
     * Serialises the update's signature-relevant fields as a fresh byte array.
     */
    public byte[] getSigningBytes(int applicationId) {
        // Same bytes as buildSigningPayload in DEFAULT mode, which appends no mode byte.
        return buildSigningPayload(applicationId, SigningMode.DEFAULT);
    }

    /**
     * Serialises the fields signed by the author for the selected optional payload.
     */
    public byte[] buildSigningPayload(int applicationId, SigningMode signingMode) {
        // Heap buffer that grows as needed; it is released in the finally block even if a write
        // throws.
        ByteBuf buf = Unpooled.buffer();
        try {
            buf.writeBytes(HEADER_MAGIC);
            buf.writeInt(applicationId);
            // Reuses the inherited action-list encoding, so any change to an action's serialised
            // form changes what is signed.
            super.write(buf);
            buf.writeInt(version);
            BufferCodec.writeVersionRange(versionRange, buf);
            // Only non-default modes append their code, so a signature made for one mode does not
            // verify for another, and DEFAULT payloads stay free of a mode byte.
            if (!signingMode.equals(SigningMode.DEFAULT)) buf.writeByte(signingMode.getCode());

            // The bytes are copied into a plain array before the buffer is released, so the result
            // stays valid after the finally block.
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } finally {
            buf.release();
        }
    }

    public void sign(int applicationId, PrivateKey signingKey) {
        sign(applicationId, SigningMode.DEFAULT, signingKey);
    }

    public void sign(int applicationId, SigningMode signingMode, PrivateKey signingKey) {
        // setSignature rejects any result that is not exactly 64 bytes, so a key type producing
        // other lengths throws IllegalArgumentException here.
        setSignature(Signatures.sign(buildSigningPayload(applicationId, signingMode), signingKey));
    }

    public void setSignature(byte[] signature) {
        // A null array and any length other than 64 are rejected before the field changes; the
        // stored array is a copy, so the caller can reuse its own.
        if (signature == null || signature.length != 64)
            throw new IllegalArgumentException("Application update signature must contain exactly 64 bytes");
        this.signature = Arrays.copyOf(signature, signature.length);
    }

    /**
     * Verifies this instruction against the application's configured release key.
     */
    public boolean verifySignature(int applicationId, PublicKey releasePublicKey) {
        return verifySignature(applicationId, SigningMode.DEFAULT, releasePublicKey);
    }

    public boolean verifySignature(int applicationId, SigningMode signingMode, PublicKey releasePublicKey) {
        // The default empty signature of an update that was never signed fails here without a call
        // to Signatures.
        if (releasePublicKey == null || signature == null || signature.length == 0) return false;
        try {
            return Signatures.verify(buildSigningPayload(applicationId, signingMode), signature, releasePublicKey);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Checks whether this instruction is the single authenticated update that must be applied to the provided installed
     * version.
     */
    public Optional<String> checkUpdate(int applicationId, Version installedVersion, PublicKey releasePublicKey) {
        return checkUpdate(applicationId, SigningMode.DEFAULT, installedVersion, releasePublicKey);
    }

    public Optional<String> checkUpdate(
            int applicationId, SigningMode signingMode, Version installedVersion, PublicKey releasePublicKey) {
        // The signature is checked first, so an unsigned or tampered update is refused before its
        // version fields are trusted.
        if (!verifySignature(applicationId, signingMode, releasePublicKey)) {
            return Optional.of("its signature does not verify for application " + applicationId
                    + (signingMode.equals(SigningMode.DEFAULT) ? "" : " on " + signingMode)
                    + " against the release key");
        }

        Version sourceVersion = versionRange.from();
        // Example: a range from 1.0 to 1.1 is refused on an installation at 0.9, since from() must
        // match exactly.
        if (!sourceVersion.equals(installedVersion)) {
            return Optional.of("it updates version " + sourceVersion
                    + ", not the installed version " + installedVersion);
        }

        Version targetVersion = versionRange.to();
        // Returning an empty Optional means accept; with range 1.0 to 1.1 and 1.0 installed, 1.1
        // is newer and not equal, so the update passes, while 1.0 to 1.0 gets the reason string.
        if (!targetVersion.equals(installedVersion) && targetVersion.isNewerThan(installedVersion)) return Optional.empty();
        return Optional.of("its version " + targetVersion + " is not newer than the installed version "
                + installedVersion);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The signature is not part of equality.
        if (!(obj instanceof ApplicationUpdate other)) return false;
        // Consistent with hashCode, which also leaves out the signature.
        return super.equals(obj) && version == other.version && versionRange.equals(other.versionRange);
    }

    /**
     * Applies this update's actions from {@code sourceDir} to {@code targetDir} and then installs the
     * ProgramUpdater named by the actions.
     *
     * @return the path that failed, if any
     */
    public Optional<Path> stage(Path sourceDir, Path targetDir, LogSink logger) {
        // Passing true makes stageFiles install the ProgramUpdater using the expected hash of the
        // action that targets it.
        return stageFiles(sourceDir, targetDir, logger, true);
    }

    /**
     * Applies this update's actions, stages the ProgramUpdater and installs it when its staging verified.
     *
     * @return the outcome: the path that failed, or the staged ProgramUpdater on success
     */
    public UpdateOutcome applyUpdate(Path sourceDir, Path targetDir, LogSink logger) {
        // Passing false keeps stageFiles from installing the ProgramUpdater, so installation
        // happens only below and only after staging reports it verified.
        Optional<Path> failedDirectory = stageFiles(sourceDir, targetDir, logger, false);
        if (failedDirectory.isPresent()) return new UpdateOutcome(failedDirectory, Optional.empty());

        final StagingResult staged;
        try {
            // A failure while staging is reported as the target directory, since no single action
            // path is to blame.
            staged = UpdaterFiles.stageUpdater(sourceDir, targetDir, actions);
        } catch (IOException | RuntimeException e) {
            logger.log(MessageDescriber.describeThrowable(e));
            return new UpdateOutcome(Optional.of(targetDir), Optional.empty());
        }
        // If staging did not verify, nothing is installed, but the hash comparison below still
        // runs against the staged hash.
        if (staged.isVerified()) {
            // The ProgramUpdater staged in targetDir is installed into sourceDir.
            Optional<Path> failedUpdaterDirectory = installStaged(
                    sourceDir, targetDir, staged.getStaged().getHash(), logger);
            if (failedUpdaterDirectory.isPresent())
                return new UpdateOutcome(failedUpdaterDirectory, Optional.empty());
        }

        // Re-hash the ProgramUpdater after the final file operation.
        try {
            // The installed ProgramUpdater is hashed again and compared case-insensitively with
            // the staged hash, so a change after staged verification, or a hash that cannot be
            // read, fails the update.
            String currentUpdaterHash = UpdaterFiles.hashOf(sourceDir);
            if (!staged.getStaged().getHash().equalsIgnoreCase(currentUpdaterHash)) {
                logger.log("ProgramUpdater changed after its staged verification");
                return new UpdateOutcome(Optional.of(UpdaterFiles.PROGRAM_UPDATER_PATH), Optional.empty());
            }
        } catch (IOException | RuntimeException e) {
            logger.log(MessageDescriber.describeThrowable(e));
            return new UpdateOutcome(Optional.of(UpdaterFiles.PROGRAM_UPDATER_PATH), Optional.empty());
        }

        // Success carries no failed path and the staged updater.
        return new UpdateOutcome(Optional.empty(), Optional.of(staged.getStaged()));
    }

    private Optional<Path> stageFiles(Path sourceDir, Path targetDir, LogSink logger, boolean stageUpdater) {
        // All actions are validated before anything is written, so a malformed action leaves the
        // target tree untouched.
        Optional<Path> invalidPath = validateActions(sourceDir, targetDir, logger);
        if (invalidPath.isPresent()) return invalidPath;

        try {
            // Failure to create the target root is reported as targetDir itself.
            FileUtil.createDirectories(targetDir);
        } catch (RuntimeException e) {
            logger.log(MessageDescriber.describeThrowable(e));
            return Optional.of(targetDir);
        }

        // Copy each action's source into the target tree, refusing paths that leave either root.
        for (UpdateAction action : actions) {
            // resolve returns null for a path that would leave its root; either side being null
            // stops the whole update.
            Path source = UpdateAction.resolve(sourceDir, action.path);
            Path target = UpdateAction.resolve(targetDir, action.path);
            if (source == null || target == null) {
                logger.log("Refusing update action with out-of-root path: " + action.path);
                return Optional.of(targetDir);
            }
            try {
                // The source is resolved a second time and must match the first result; a mismatch
                // returns the source path and stops the copy.
                if (!source.equals(UpdateAction.resolve(sourceDir, action.path)))
                    return Optional.of(source);
                // The write resolution may differ from the read one; null means the target cannot
                // be written inside targetDir.
                target = UpdateAction.resolveForWrite(targetDir, action.path);
                if (target == null) return Optional.of(targetDir);
                // Missing sources are skipped, which validateActions allows only for
                // optional-source actions; links are copied as links, not followed.
                if (Files.exists(source, LinkOption.NOFOLLOW_LINKS))
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                // After the copy the target must still resolve to the same path, otherwise the
                // written path is reported as failed.
                if (!target.equals(UpdateAction.resolve(targetDir, action.path))) return Optional.of(target);
            } catch (IOException | RuntimeException e) {
                logger.log(MessageDescriber.describeThrowable(e));
                return Optional.of(target);
            }
        }

        // Prepare, apply and verify run as separate passes over all actions, so no action is
        // applied unless every action prepared, and none is verified before all are applied.
        try {
            // Prepare, apply and verify every action; the actions are closed afterwards.
            for (UpdateAction action : actions) {
                // A false from prepare stops before any apply; the finally block still closes
                // every action.
                if (!action.prepare(targetDir)) return Optional.of(action.path);
            }
            for (UpdateAction action : actions) {
                try {
                    action.apply();
                } catch (IOException | RuntimeException e) {
                    logger.log(MessageDescriber.describeThrowable(e));
                    return Optional.of(action.path);
                }
            }

            for (UpdateAction action : actions) {
                if (!action.verify())
                    return Optional.of(action.path);
            }
            // Only stage takes this branch; a null hash, when no action targets the
            // ProgramUpdater, is passed on to installStaged unchanged.
            if (stageUpdater) {
                Optional<Path> failedUpdaterDirectory = installStaged(
                        sourceDir, targetDir, findProgramUpdaterHash(), logger);
                if (failedUpdaterDirectory.isPresent()) return failedUpdaterDirectory;
            }
            return Optional.empty();
        } finally {
            // Runs on every return and exception from the passes above, so actions opened by
            // prepare are always closed.
            closeActions();
        }
    }

    private Optional<Path> validateActions(Path sourceDir, Path targetDir, LogSink logger) {
        // Unset paths are checked first, then conflicts under the source root, then under the
        // target root; the first problem found is logged and returned.
        Optional<Path> malformedPath = findUnsetPath();
        if (malformedPath.isEmpty()) malformedPath = findPathConflict(sourceDir);
        if (malformedPath.isEmpty()) malformedPath = findPathConflict(targetDir);
        if (malformedPath.isPresent()) {
            logger.log("Refusing malformed update action: " + malformedPath.get());
            return malformedPath;
        }

        for (UpdateAction action : actions) {
            // Any reserved path refuses the whole update before any file system check runs.
            if (UpdaterFiles.isReserved(action.path)) {
                return refuseAction(action.path, logger, "path is reserved for updater-owned metadata");
            }
        }

        for (UpdateAction action : actions) {
            Path source = UpdateAction.resolve(sourceDir, action.path);
            if (source == null) {
                return refuseAction(action.path, logger, "invalid source path");
            }

            // Only optional-source actions may have a missing source.
            boolean sourceExists = Files.exists(source, LinkOption.NOFOLLOW_LINKS);
            // An optional-source action whose source is missing is accepted, but one whose source
            // exists and is not a regular file is still refused.
            if (!sourceExists && action instanceof OptionalSourceAction) continue;
            // Links are not followed, so a symbolic link counts as not a regular file and is
            // refused.
            if (!sourceExists || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
                return refuseAction(action.path, logger, "source is not a regular file");
            }

            if (action instanceof PartialFileAction patch) {
                try {
                    // The partial range is checked against the current size of the source file, so
                    // a range past its end is refused before anything is copied.
                    if (!patch.isRangeValid(Files.size(source)))
                        return refuseAction(action.path, logger, "invalid partial-file range");
                } catch (IOException | RuntimeException e) {
                    logger.log(MessageDescriber.describeThrowable(e));
                    return Optional.of(action.path);
                }
            }
        }
        return Optional.empty();
    }

    private Optional<Path> installStaged(Path installDir, Path stagingDir, String expectedHash, LogSink logger) {
        Path updaterPath = UpdaterFiles.PROGRAM_UPDATER_PATH;
        // The returned failure is the relative updater path if it cannot be resolved under
        // installDir, and the resolved absolute path if installation throws.
        Path installedUpdater = UpdateAction.resolve(installDir, updaterPath);
        if (installedUpdater == null) return Optional.of(updaterPath);
        try {
            // A false result counts as failure only when a hash was expected; with a null hash a
            // false result is treated as nothing to install.
            if (!ProgramUpdaterInstaller.installVerified(installDir, stagingDir, expectedHash)
                    && expectedHash != null) {
                throw new IOException("The staged ProgramUpdater disappeared before installation");
            }
        } catch (IOException | RuntimeException e) {
            logger.log(MessageDescriber.describeThrowable(e));
            return Optional.of(installedUpdater);
        }
        return Optional.empty();
    }

    private String findProgramUpdaterHash() {
        // The first action whose normalised path equals the ProgramUpdater path supplies the hash;
        // null means no action targets it.
        for (UpdateAction action : actions) {
            Path targetPath = UpdateAction.normalize(action.path);
            if (UpdaterFiles.PROGRAM_UPDATER_PATH.equals(targetPath))
                return action.getExpectedHash();
        }
        return null;
    }

    private Optional<Path> refuseAction(Path actionPath, LogSink logger, String reason) {
        // A null action path is logged and returned as ".", so callers always get a non-null path.
        Path pathForLog = actionPath == null ? Path.of(".") : actionPath;
        logger.log("Refusing update action " + pathForLog + ": " + reason);
        return Optional.of(pathForLog);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and leaves out the signature, so signed and unsigned
        // copies of one update share a hash.
        return Objects.hash(super.hashCode(), version, versionRange);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each action path is followed by CRLF, so an update with no actions prints as an empty
        // string.
        for (UpdateAction action : actions)
            sb.append(action.path)
                    .append("\r\n");
        return sb.toString();
    }

    /**
     * Creates an update from a single old and a single new directory.
     *
     * @param oldVersionDir the version directory containing the current files and hashes
     * @param newVersionDir the freshly downloaded replacement version directory
     */
    public static ApplicationUpdate create(Path oldVersionDir, Path newVersionDir, int version, VersionRange versionRange) {
        // Wraps both directories in one-element lists; the result has no signature until sign or
        // setSignature is called.
        return createFromDirectories(List.of(oldVersionDir), List.of(newVersionDir), version, versionRange);
    }

    /**
     * Returns the version directory plus, when present, the systems directory that should be
     * validated or installed for the requested optional payload.
     */
    public static List<Path> listInstallDirs(Path appDataDir, Version version, SigningMode signingMode) {
        List<Path> directories = new ArrayList<>();
        // Example: appDataDir/1.2.0 for version 1.2.0, since versionDir uses the version's string
        // form.
        Path versionDir = versionDir(appDataDir, version);
        // Without a Systems folder only the DEFAULT mode has an install set, the version directory
        // alone; any other mode gets an empty list.
        if (!Files.isDirectory(versionDir.resolve(SYSTEMS_FOLDER))) {
            if (signingMode.equals(SigningMode.DEFAULT)) directories.add(versionDir);
            return directories;
        }

        Path systemsDir = resolveSystemsPath(
                appDataDir, Version.listInstalled(appDataDir), version, signingMode);
        // An unresolvable mode yields an empty list, not just the version directory.
        if (systemsDir == null) return directories;
        directories.add(versionDir);
        directories.add(systemsDir);
        return directories;
    }

    /**
     * Returns the version whose systems directory holds the requested payload, or the installed
     * version itself when it has no systems folder.
     */
    public static Optional<Version> findPreviousVersion(
            Path appDataDir, Version installedVersion, SigningMode signingMode) {
        // Mirrors listInstallDirs: without a Systems folder, DEFAULT maps to the installed version
        // and any other mode to none.
        Path installedSystems = versionDir(appDataDir, installedVersion).resolve(SYSTEMS_FOLDER);
        if (!Files.isDirectory(installedSystems))
            return signingMode.equals(SigningMode.DEFAULT) ? Optional.of(installedVersion) : Optional.empty();

        Path resolved = resolveSystemsPath(
                appDataDir, Version.listInstalled(appDataDir), installedVersion, signingMode);
        if (resolved == null) return Optional.empty();
        // The resolved path has the form versionDir/Systems/mode, so its grandparent is the
        // version directory; this may be an older version reached through the fallback in
        // resolveSystemsPath.
        return Version.fromDirectory(resolved.getParent().getParent().toFile());
    }

    private static Path resolveSystemsPath(Path appDataDir, List<Version> versions,
                                           Version version, SigningMode signingMode) {
        // Returns null whenever the version has no Systems folder, which also ends the recursion
        // for base versions without one.
        Path systemsDir = versionDir(appDataDir, version).resolve(SYSTEMS_FOLDER);
        if (!Files.isDirectory(systemsDir)) return null;
        Path requested = systemsDir.resolve(signingMode.getDirectoryName());
        // A directory for the requested mode in this version wins over any fallback.
        if (Files.isDirectory(requested)) return requested;

        // Without an older installed version there is nothing to fall back to.
        Version baseVersion = findBaseVersion(versions, version);
        if (baseVersion == null) return null;
        int matchingChanges = 0;
        // Each variant present here must hash identically to the same variant in the base version;
        // one mismatch cancels the fallback.
        for (SigningMode addition : SigningMode.VARIANTS) {
            Path optionalSystems = systemsDir.resolve(addition.getDirectoryName());
            if (!Files.isDirectory(optionalSystems)) continue;
            // A variant the base version cannot resolve is skipped and does not count as a match.
            Path base = resolveSystemsPath(appDataDir, versions, baseVersion, addition);
            if (base == null) continue;
            if (!sameHashes(optionalSystems, base)) return null;
            matchingChanges++;
        }
        // Example: 3.0 has Systems/B but not A; if B's hashes equal 2.0's B, A is looked up in
        // 2.0; with no matching variant at all, the result is null.
        return matchingChanges == 0
                ? null : resolveSystemsPath(appDataDir, versions, baseVersion, signingMode);
    }

    private static Version findBaseVersion(List<Version> versions, Version version) {
        Version base = null;
        for (Version candidate : versions) {
            // Only versions strictly older than the given one qualify, so the recursion in
            // resolveSystemsPath always moves to an older version and ends.
            if (candidate.equals(version) || !version.isNewerThan(candidate)) continue;
            // Keeps the newest candidate; with installed 1.0, 1.5 and 2.0, the base of 2.0 is 1.5.
            if (base == null || candidate.isNewerThan(base)) base = candidate;
        }
        return base;
    }

    private static boolean sameHashes(Path first, Path second) {
        HashFileReader reader = new HashFileReader();
        // Both MetaData/program.hashes files are read and their keys normalised, so maps written
        // with different separators still compare equal.
        return normalizeKeys(reader.read(FileUtil.resolve(
                first, "MetaData", "program.hashes").toFile())).equals(normalizeKeys(reader.read(FileUtil.resolve(
                second, "MetaData", "program.hashes").toFile())));
    }

    private static Path versionDir(Path appDataDir, Version version) {
        return appDataDir.resolve(version.toString());
    }

    /**
     * Creates an update from any ordered collection of installed systems directories and their
     * replacement directories.
     */
    public static ApplicationUpdate createFromDirectories(
            List<Path> oldDirs, List<Path> newDirs, int version, VersionRange versionRange) {
        ApplicationUpdate update = new ApplicationUpdate(version, versionRange);
        // Both file sets are built from the directory lists in their given order.
        UpdateFileSet oldFileSet = new UpdateFileSet(oldDirs);
        UpdateFileSet newFileSet = new UpdateFileSet(newDirs);

        // Skip excluded, updater-owned and ahead-of-time cache paths; record only files that changed.
        for (NamedValue<File> entry : newFileSet.entries) {
            Path relativePath = entry.getPath();
            if (HashFileReader.EXCLUDED.test(relativePath)
                    || UpdaterFiles.isUpdaterOwned(relativePath)
                    || isAotFile(relativePath))
                continue;

            File oldFile = oldFileSet.fileFor(relativePath);
            File newFile = entry.getFile();

            // The preserved names go with each change so that recordChange can treat those
            // user-owned root entries specially.
            if (isChanged(oldFile, relativePath, oldFileSet.hashes,
                          newFileSet.hashes))
                update.recordChange(oldFile, newFile, relativePath, PRESERVED_NAMES);
        }
        return update;
    }

    /**
     * Ordering of file-set entries.
     */
    static final Comparator<NamedValue<?>> ENTRY_ORDER = new ByNameComparator();

    /**
     * Tests whether a path names an ahead-of-time cache file.
     */
    static boolean isAotFile(Path relativePath) {
        // An empty path or a root has no file name and is never treated as a cache file.
        Path fileName = relativePath.getFileName();
        if (fileName == null)
            return false;

        // Case-insensitive: "Cache/App.AOT" matches, and Locale.ROOT keeps the lower-casing
        // independent of the default locale.
        return fileName.toString().toLowerCase(Locale.ROOT).endsWith(AOT_EXTENSION);
    }

    /**
     * A file is changed when the old tree has no copy of it, or when its hash differs between the
     * two hash maps.
     *
     * @param relativePath the file's path under the application root, as used in the hash files
     */
    private static boolean isChanged(File oldFile, Path relativePath, Object2LongMap<String> oldHashes,
                                     Object2LongMap<String> newHashes) {
        // A file missing from the old tree is always changed, without a hash lookup.
        if (!oldFile.exists()) return true;
        // Example: "Systems\\a.bin" becomes "Systems/a.bin"; only this lookup key is normalised,
        // so the maps must hold keys in '/' form to match.
        String key = relativePath.toString().replace('\\', '/');
        // getLong returns the map's default value for a missing key, so a key absent from both
        // maps compares equal and is not treated as changed.
        return oldHashes.getLong(key) != newHashes.getLong(key);
    }

    /**
     * Normalises the keys of a hash map from OS-specific separators to '/', so maps parsed
     * from hash files on different systems can be compared on one canonical relative-path form.
     *
     * @param hashes the hash map to normalise
     * @return the normalised map
     */
    private static Object2LongMap<String> normalizeKeys(Object2LongMap<String> hashes) {
        // Sized to the input; if two keys become equal after replacing separators, the value kept
        // is that of whichever entry is iterated last.
        Object2LongMap<String> normalized = new Object2LongOpenHashMap<>(hashes.size());
        for (Object2LongMap.Entry<String> entry : hashes.object2LongEntrySet())
            normalized.put(entry.getKey().replace('\\', '/'), entry.getLongValue());
        return normalized;
    }
}
