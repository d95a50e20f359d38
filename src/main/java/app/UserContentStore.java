/*
 * Keeps user-content records in an append-only data file, with two data slots, and a two-slot
 * checkpoint that maps each "contextType:userName" key to packed (id, offset) references with
 * CRC32C checksums, so records are found and re-verified on every read. Opening takes an exclusive
 * byte lock on the primary data file, then load() adopts the newest valid checkpoint, migrates a
 * legacy index, or resets to empty. applySnapshot builds a projection of the next index on copies
 * of the maps, then either appends the new records to the active data file or compacts live
 * records into the other data slot. Only after the data is forced does it write a checkpoint into
 * the inactive checkpoint slot and swap the in-memory state to it. On failure the data file is
 * truncated back to its committed length, and the in-memory maps stay as they were. The maps,
 * channel positions and slot bookkeeping are shared mutable state guarded by the object's monitor.
 */
package app;

import app.update.ChatMember;
import app.update.ChatSnapshot;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.CRC32C;

public class UserContentStore implements AutoCloseable {
    /**
     * Volatile because getVersion reads it without taking the monitor. Writers change it only
     * inside applyCheckpoint or legacy recovery, both of which run under the lock or during
     * construction.
     */
    private volatile long version;
    private final Path directory;
    private final boolean primaryExists;
    private final FileChannel primaryChannel;
    /**
     * Opened lazily for data slot 1, and reopened by openDataChannel when it is closed. close()
     * only closes it if it is open.
     */
    private FileChannel alternateChannel;
    private final FileLock lock;
    private long generation;
    /**
     * Byte length of the active data file that the current checkpoint vouches for. Every record
     * read is bounded by it, and rollback and load truncate the file back to it.
     */
    private long committedLength;
    /**
     * Sum of the byte lengths of all records the index still references. Together with
     * committedLength it gives the dead bytes that decide between append and compaction.
     */
    private long liveBytes;
    /**
     * Which checkpoint file holds the current state, or -1 when none has been written yet (a fresh
     * or legacy-migrated store). In that case inactiveSlot returns 0.
     */
    private int checkpointSlot;
    private int dataSlot;
    /**
     * Set only after a legacy migration. It makes the next projection start from empty maps and
     * forces compaction, so the first snapshot after migration fully replaces the migrated
     * records.
     */
    private boolean rebuilding;
    /**
     * One bitmask per checkpoint slot, with bit 1 << dataSlot set for each data slot that the
     * checkpoint file may refer to. compact consults it before truncating a data slot that a
     * surviving checkpoint could still point at.
     */
    private final int[] slotFlags = new int[2];

    /**
     * Key "contextType:userName" to a non-empty list of packed references, with the id in the high
     * 32 bits and the offset in the low 32 bits. checksums and idOffsets must hold exactly one
     * entry per reference; validateIndexes enforces this.
     */
    private Object2ObjectOpenHashMap<String, LongArrayList> index;
    private Long2IntOpenHashMap checksums;
    private Int2LongOpenHashMap idOffsets;

    private static final String PRIMARY_DATA_FILE = "xan.content";
    private static final String ALTERNATE_DATA_FILE = "xan.content.1";
    private static final String LEGACY_INDEX_FILE = "xao.content";
    private static final String LEGACY_VERSION_FILE = "xap.content";
    private static final String CHECKPOINT_FILE_PREFIX = "xao.content.";
    private static final int INT_BYTES = Integer.BYTES;
    private static final int LONG_BYTES = Long.BYTES;
    private static final int CHECKPOINT_MAGIC = 0x58414F32;
    private static final int CHECKPOINT_FOOTER_MAGIC = 0x58414632;
    private static final int FORMAT_V2 = 2;
    private static final int FORMAT_V3 = 3;
    private static final int LEGACY_VERSION_BYTES = Long.BYTES;
    /**
     * One checkpoint reference entry: the packed long followed by the record's int checksum, 12
     * bytes.
     */
    private static final int INDEX_REFERENCE_BYTES = LONG_BYTES + INT_BYTES;
    /**
     * Six ints per record: id, flags, the three string byte lengths, and contextType. A record
     * with empty strings is therefore 24 bytes.
     */
    private static final int RECORD_HEADER_BYTES = INT_BYTES + INT_BYTES + INT_BYTES + INT_BYTES + INT_BYTES + INT_BYTES;
    private static final int MAX_ENTRY_COUNT = 1_000_000;
    private static final int MAX_REFERENCE_COUNT = 1_000_000;
    private static final int MAX_KEY_BYTES = 16777248;
    /**
     * Dead bytes below max(64 MiB, liveBytes / 2) are tolerated before applySnapshot switches from
     * appending to compaction.
     */
    private static final long COMPACTION_THRESHOLD_BYTES = 64L * 1024L * 1024L;
    /**
     * The locked byte sits at offset 2^31, just past the largest offset a data file can reach
     * (Integer.MAX_VALUE), so the lock region lies beyond any record byte.
     */
    private static final long FILE_LOCK_POSITION = 1L << 31;
    private static final long LOCK_SIZE = 1L;

    /**
     * Opening and locking happen in the private constructor. If load fails afterwards,
     * closeAfterFailure releases the lock and channels before the error propagates, so a failed
     * open leaves no lock held.
     */
    public UserContentStore(Path directory) {
        this(directory, 0L);

        try {
            this.load();
        } catch (RuntimeException error) {
            this.closeAfterFailure(error);
            throw error;
        }
    }

    /**
     * Checks checkpoint formats, ensures the directory exists, and opens and locks the primary
     * data file. No state is loaded here; the public constructor calls load() afterwards. Checked
     * I/O failures leave as RuntimeException.
     */
    private UserContentStore(Path directory, long version) {
        this.version = version;
        this.directory = directory;
        this.index = new Object2ObjectOpenHashMap<>();
        this.checksums = new Long2IntOpenHashMap();
        this.idOffsets = new Int2LongOpenHashMap();
        this.checkpointSlot = -1;
        this.dataSlot = 0;

        try {
            // Runs before anything is created or opened for writing. A checkpoint with the right
            // magic but an unknown format therefore fails the open without touching any file.
            validateCheckpoints(directory);
            // The existence check comes first so the parent directory is forced only when this
            // call created the directory, making the new entry durable.
            boolean directoryExisted = Files.exists(directory, LinkOption.NOFOLLOW_LINKS);
            Files.createDirectories(directory);
            if (!directoryExisted) {
                syncDirectoryIfSupported(directory.toAbsolutePath().getParent());
            }

            Path primaryPath = directory.resolve(PRIMARY_DATA_FILE);
            // Recorded before the CREATE open below. recoverLegacyStore later relies on it to tell
            // a brand-new file from pre-existing data.
            this.primaryExists = Files.exists(primaryPath, LinkOption.NOFOLLOW_LINKS);
            if (this.primaryExists) {
                this.checkDataFile(primaryPath);
            }

            FileChannel channel = FileChannel.open(primaryPath, StandardOpenOption.CREATE, StandardOpenOption.READ,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            try {
                // tryLock returns null when another process holds the byte. An overlapping lock
                // already held in this JVM raises OverlappingFileLockException instead; both cases
                // become the same "already open" IOException.
                FileLock acquiredLock = channel.tryLock(FILE_LOCK_POSITION, LOCK_SIZE, false);
                if (acquiredLock == null) {
                    throw new IOException("User-content store is already open: " + primaryPath);
                }

                this.primaryChannel = channel;
                this.lock = acquiredLock;
                // A newly created file is forced and its directory entry synced, so the empty
                // primary file survives a crash.
                if (!this.primaryExists) {
                    channel.force(true);
                    this.syncDirectory();
                }
            } catch (OverlappingFileLockException error) {
                closeAndSuppress(channel, error);
                throw new IOException("User-content store is already open: " + primaryPath, error);
            } catch (IOException | RuntimeException error) {
                closeAndSuppress(channel, error);
                throw error;
            }
        } catch (IOException error) {
            throw new RuntimeException(error);
        }
    }

    /**
     * Opens and loads the store, then applies the snapshot. If the snapshot's version equals the
     * loaded version, nothing is written; if it is lower, the constructor fails and the store is
     * closed.
     */
    public UserContentStore(Path directory, ChatSnapshot initialSnapshot) {
        this(directory);

        try {
            this.applySnapshot(initialSnapshot);
        } catch (RuntimeException error) {
            this.closeAfterFailure(error);
            throw error;
        }
    }

    /**
     * Reads only the first eight bytes of each checkpoint. Files shorter than that, or with a
     * different magic, pass here and are judged later by parseCheckpoint.
     */
    private static void validateCheckpoints(Path directory) throws IOException {
        for (int slot = 0; slot < 2; ++slot) {
            Path path = directory.resolve(CHECKPOINT_FILE_PREFIX + slot);
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                    if (channel.size() < INT_BYTES + INT_BYTES) {
                        continue;
                    }

                    int magic = readInt(channel);
                    int format = readInt(channel);
                    if (magic == CHECKPOINT_MAGIC && format != FORMAT_V2 && format != FORMAT_V3) {
                        throw new ChatDecodeException("Unsupported user-content checkpoint format " + format);
                    }
                }
            }
        }

    }

    private static void closeAndSuppress(FileChannel channel, Throwable error) {
        try {
            channel.close();
        } catch (IOException closeError) {
            error.addSuppressed(closeError);
        }

    }

    private Path dataPath(int slot) {
        if (slot == 0) {
            return this.directory.resolve(PRIMARY_DATA_FILE);
        } else if (slot == 1) {
            return this.directory.resolve(ALTERNATE_DATA_FILE);
        } else {
            throw new IllegalArgumentException("Invalid user-content data slot " + slot);
        }
    }

    /**
     * Slot 0 is always the primary channel held since construction. Slot 1 is recreated empty when
     * truncate is true, otherwise it reuses the open channel or opens the existing file. It
     * returns null only when the slot 1 file does not exist.
     */
    private FileChannel openDataChannel(int slot, boolean truncate) throws IOException {
        if (slot == 0) {
            return this.primaryChannel;
        } else if (slot != 1) {
            throw new IOException("Invalid user-content data slot " + slot);
        } else {
            Path path = this.dataPath(1);
            if (truncate) {
                return this.createAlternateChannel(path);
            } else if (this.alternateChannel != null && this.alternateChannel.isOpen()) {
                return this.alternateChannel;
            } else if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                return null;
            } else {
                this.checkDataFile(path);
                this.alternateChannel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                return this.alternateChannel;
            }
        }
    }

    /**
     * The file is deleted and reopened with CREATE_NEW, so the open fails if anything reappears at
     * the path in between. It is then forced and the directory synced before the channel is
     * published in the field.
     */
    private FileChannel createAlternateChannel(Path path) throws IOException {
        if (this.alternateChannel != null && this.alternateChannel.isOpen()) {
            this.alternateChannel.close();
        }

        deleteIfRegular(path, "alternate user-content data file");
        FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);

        try {
            channel.force(true);
            this.syncDirectory();
            this.alternateChannel = channel;
            return this.alternateChannel;
        } catch (IOException | RuntimeException error) {
            closeAndSuppress(channel, error);
            throw error;
        }
    }

    private static void deleteIfRegular(Path path, String description) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isRegularFile()) {
                throw new IOException("Refusing to replace non-regular " + description + ": " + path);
            } else {
                Files.delete(path);
            }
        }
    }

    /**
     * Requires an existing regular file. On file stores with a unix attribute view, the link count
     * must also be exactly 1; a non-numeric nlink value falls through to the hard-link error.
     * Without that view the link check is skipped.
     */
    private void checkDataFile(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("User-content data file is missing: " + path);
        } else if (!Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isRegularFile()) {
            throw new IOException("Refusing to use non-regular user-content data file: " + path);
        } else if (!supportsUnixAttributes(this.directory)) {
            return;
        } else if (Files.getAttribute(path, "unix:nlink", LinkOption.NOFOLLOW_LINKS) instanceof Number number) {
            if (number.longValue() == 1L) {
                return;
            }
        }

        throw new IOException("Refusing to use hard-linked user-content data file: " + path);
    }

    private void syncDirectory() throws IOException {
        syncDirectoryIfSupported(this.directory);
    }

    /**
     * Forcing a directory channel makes created or deleted entries durable. It is skipped when the
     * path is null (for example, the parent of a root) or the store has no unix attribute view.
     */
    private static void syncDirectoryIfSupported(Path directory) throws IOException {
        if (directory != null && supportsUnixAttributes(directory)) {
            try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
                channel.force(true);
            }
        }
    }

    /**
     * A SecurityException while looking up the file store counts as "unsupported", which also
     * disables the hard-link check and directory syncs.
     */
    private static boolean supportsUnixAttributes(Path path) throws IOException {
        FileStore fileStore;
        try {
            fileStore = Files.getFileStore(path);
        } catch (SecurityException error) {
            return false;
        }

        return fileStore.supportsFileAttributeView("unix");
    }

    private FileChannel activeDataChannel() throws IOException {
        FileChannel channel = this.openDataChannel(this.dataSlot, false);
        if (channel == null) {
            throw corruptionError("Active user-content data file is missing");
        } else {
            return channel;
        }
    }

    /**
     * Versions only move forward: a lower version throws, an equal version is a no-op even if its
     * content differs, and a higher version is applied. startingSlot and appendStart are captured
     * first so a failure can truncate the active data file back to its committed length.
     */
    public synchronized void applySnapshot(ChatSnapshot snapshot) {
        validateSnapshot(snapshot);
        if (snapshot.version() < this.version) {
            throw new IllegalArgumentException("Snapshot version cannot move backwards");
        } else if (snapshot.version() == this.version) {
            return;
        } else {
            int startingSlot = this.dataSlot;
            long appendStart = this.committedLength;

            try {
                // The projection works on copies, so until restoreCheckpoint runs at the very end,
                // this object's maps and counters still describe the last checkpoint.
                ChatHistoryState projection = this.buildProjection(snapshot);
                if (projection.liveBytes > Integer.MAX_VALUE) {
                    throw new IOException("Live user-content exceeds 2GB limit");
                }

                long appendedLength = this.committedLength + projection.appendBytes;
                long deadBytes = appendedLength - projection.liveBytes;
                // Example: committedLength 100 MiB, 5 MiB appended, 30 MiB live gives 75 MiB dead
                // against a threshold of max(64, 15) = 64 MiB, so it compacts. With 1 MiB appended
                // and 40 MiB live, dead is 61 MiB and the records are appended.
                long compactionThreshold = Math.max(COMPACTION_THRESHOLD_BYTES, projection.liveBytes / 2L);
                // Appending is also ruled out when the file would pass Integer.MAX_VALUE, because
                // offsets must fit the low 32 bits of a packed reference.
                if (!this.rebuilding && appendedLength <= Integer.MAX_VALUE && deadBytes < compactionThreshold) {
                    this.appendRecords(snapshot, projection, appendedLength);
                } else {
                    this.compact(snapshot, projection);
                }
            } catch (IOException error) {
                this.rollbackChannel(startingSlot, appendStart, error);
                throw new RuntimeException(error);
            } catch (RuntimeException error) {
                this.rollbackChannel(startingSlot, appendStart, error);
                throw error;
            }

        }
    }

    /**
     * Predicts the index and byte counts after the snapshot without writing data. The new records
     * are not in the returned index yet; appendRecords or writeCompacted add them with their real
     * offsets.
     */
    private ChatHistoryState buildProjection(ChatSnapshot snapshot) throws IOException {
        // The index lists are deep-copied because removeContent mutates them in place. While
        // rebuilding, everything starts empty, so migrated records drop out.
        Object2ObjectOpenHashMap<String, LongArrayList> nextIndex = this.rebuilding ? new Object2ObjectOpenHashMap<>() : copyIndex(this.index);
        Long2IntOpenHashMap nextChecksums = this.rebuilding ? new Long2IntOpenHashMap() : new Long2IntOpenHashMap(this.checksums);
        Int2LongOpenHashMap nextIdOffsets = this.rebuilding ? new Int2LongOpenHashMap() : new Int2LongOpenHashMap(this.idOffsets);
        long nextLiveBytes = this.rebuilding ? 0L : this.liveBytes;
        long nextAppendBytes = 0L;

        for (int id : snapshot.deletedIds()) {
            nextLiveBytes -= this.removeContent(nextIndex, nextChecksums, nextIdOffsets, id);
        }

        // A content entry whose id already exists replaces it. Example: id 7 stored as 120 bytes
        // and resent as 150 bytes changes live bytes by +30 and append bytes by +150.
        for (ChatMember content : snapshot.content()) {
            nextLiveBytes -= this.removeContent(nextIndex, nextChecksums, nextIdOffsets, content.id());
            long serializedSize = recordSize(content);
            nextLiveBytes += serializedSize;
            nextAppendBytes += serializedSize;
        }

        if (nextLiveBytes < 0L) {
            throw corruptionError("Live user-content byte count became negative");
        } else {
            return new ChatHistoryState(nextIndex, nextChecksums, nextIdOffsets, nextLiveBytes, nextAppendBytes);
        }
    }

    /**
     * Data is written and forced before the checkpoint, so a checkpoint never covers bytes that
     * might not be on disk. A crash in between leaves a tail that load() truncates away.
     */
    private void appendRecords(ChatSnapshot snapshot, ChatHistoryState projection, long appendedLength) throws IOException {
        this.reserveGenerations(1);
        FileChannel channel = this.activeDataChannel();
        this.checkDataFile(this.dataPath(this.dataSlot));

        for (ChatMember content : snapshot.content()) {
            this.addRecord(channel, projection.index, projection.checksums, projection.idOffsets, content);
        }

        // Catches any gap between recordSize and the bytes writeRecord actually produced, or a
        // file changed behind the store, before a checkpoint can commit that length.
        if (channel.size() != appendedLength) {
            throw new IOException("User-content append length does not match projection");
        } else {
            channel.force(true);
            // The new checkpoint goes to the inactive slot, so the current checkpoint stays intact
            // until the new one is durable. Load then prefers the higher generation.
            ChatStoreState checkpoint = this.writeCheckpoint(this.inactiveSlot(), this.generation + 1L, snapshot.version(), this.dataSlot, appendedLength, projection.liveBytes, projection.index, projection.checksums, projection.idOffsets);
            this.restoreCheckpoint(checkpoint);
        }
    }

    /**
     * Copies every live record, then the snapshot's new records, into the data slot that is not
     * active, then commits a checkpoint that points at it. The old data slot is left untouched, so
     * the previous checkpoint stays loadable until the new one is durable.
     */
    private void compact(ChatSnapshot snapshot, ChatHistoryState projection) throws IOException {
        int compactionSlot = this.dataSlot == 0 ? 1 : 0;
        // If a checkpoint file may still refer to the slot about to be truncated, the current
        // state is first rewritten into the inactive checkpoint slot. Both checkpoint files then
        // point at the active data, and one of them survives a crash mid-compaction. That costs a
        // second generation.
        boolean replaceExistingCheckpoint = this.hasCheckpointSlot(compactionSlot);
        this.reserveGenerations(replaceExistingCheckpoint ? 2 : 1);
        // Slot 0 reuses the long-held primary channel instead of being recreated, so its path is
        // rechecked here before the file is emptied.
        if (compactionSlot == 0) {
            this.checkDataFile(this.dataPath(0));
        }

        // Re-reads every live record and compares it with the in-memory maps, so corruption is
        // detected before records are copied from the file.
        this.verifyActiveState();
        if (replaceExistingCheckpoint) {
            this.writeCurrentCheckpoint();
        }

        FileChannel sourceChannel = this.activeDataChannel();
        FileChannel compactionChannel = this.openDataChannel(compactionSlot, true);
        // Needed for slot 0, which still holds old content; a freshly recreated alternate file is
        // already empty.
        compactionChannel.truncate(0L);
        compactionChannel.position(0L);
        ChatIndexState compacted = this.writeCompacted(sourceChannel, compactionChannel, snapshot, projection);
        if (compacted.length != projection.liveBytes) {
            throw new IOException("Compacted user-content length does not match live bytes");
        } else {
            compactionChannel.force(true);
            ChatStoreState checkpoint = this.writeCheckpoint(this.inactiveSlot(), this.generation + 1L, snapshot.version(), compactionSlot, compacted.length, compacted.length, compacted.index, compacted.checksums, compacted.idOffsets);
            this.restoreCheckpoint(checkpoint);
        }
    }

    private void verifyActiveState() throws IOException {
        this.checkDataFile(this.dataPath(this.dataSlot));
        Int2LongOpenHashMap rebuiltIdOffsets = new Int2LongOpenHashMap();
        long rebuiltLiveBytes = this.validateContent(this.activeDataChannel(), this.index, this.checksums, rebuiltIdOffsets, this.committedLength, false);
        if (rebuiltLiveBytes != this.liveBytes || !rebuiltIdOffsets.equals(this.idOffsets)) {
            throw corruptionError("Active user-content state changed before compaction");
        }
    }

    /**
     * Records are copied per key in list order, so each key's order is kept, and each copy is
     * checked against the projection's checksum and key first. Deleted or replaced records are no
     * longer in the projection and are dropped. New offsets come from addRecord, so the index is
     * rebuilt from scratch.
     */
    private ChatIndexState writeCompacted(FileChannel sourceChannel, FileChannel targetChannel, ChatSnapshot snapshot, ChatHistoryState projection) throws IOException {
        Object2ObjectOpenHashMap<String, LongArrayList> nextIndex = new Object2ObjectOpenHashMap<>();
        Long2IntOpenHashMap nextChecksums = new Long2IntOpenHashMap();
        Int2LongOpenHashMap nextIdOffsets = new Int2LongOpenHashMap();
        Iterator<Map.Entry<String, LongArrayList>> entries = projection.index.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<String, LongArrayList> indexEntry = entries.next();
            LongArrayList references = indexEntry.getValue();

            for (int referenceIndex = 0; referenceIndex < references.size(); ++referenceIndex) {
                long packedReference = references.getLong(referenceIndex);
                int recordOffset = lowInt(packedReference);
                RecipientSlot slot = this.readRecordAt(sourceChannel, recordOffset, this.committedLength);
                this.validateRecord(indexEntry.getKey(), packedReference, slot, projection.checksums);
                this.addRecord(targetChannel, nextIndex, nextChecksums, nextIdOffsets, slot.member);
            }
        }

        for (ChatMember content : snapshot.content()) {
            this.addRecord(targetChannel, nextIndex, nextChecksums, nextIdOffsets, content);
        }

        long compactedLength = targetChannel.size();
        return new ChatIndexState(compactedLength, nextIndex, nextChecksums, nextIdOffsets);
    }

    /**
     * Re-commits the current state unchanged under generation + 1 in the inactive slot, which then
     * becomes the current checkpoint slot.
     */
    private void writeCurrentCheckpoint() throws IOException {
        ChatStoreState checkpoint = this.writeCheckpoint(this.inactiveSlot(), this.generation + 1L, this.version, this.dataSlot, this.committedLength, this.liveBytes, this.index, this.checksums, this.idOffsets);
        this.restoreCheckpoint(checkpoint);
    }

    private boolean hasCheckpointSlot(int slot) {
        int mask = 1 << slot;

        for (int flags : this.slotFlags) {
            if ((flags & mask) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * With checkpointSlot at -1 this returns 0, so the first checkpoint of a fresh or migrated
     * store goes to slot 0.
     */
    private int inactiveSlot() {
        return this.checkpointSlot == 0 ? 1 : 0;
    }

    /**
     * Fails unless generation + count stays at or below Long.MAX_VALUE. For example, generation
     * Long.MAX_VALUE - 1 with count 2 throws, while count 1 passes.
     */
    private void reserveGenerations(int count) throws IOException {
        if (count <= 0 || this.generation > Long.MAX_VALUE - count) {
            throw new IOException("User-content checkpoint generation is exhausted");
        }
    }

    /**
     * Ids must be unique across content and deletedIds together, so an id both added and deleted
     * is rejected. The null checks here let buildProjection unbox deletedIds and read content
     * fields without further checks.
     */
    private static void validateSnapshot(ChatSnapshot snapshot) {
        requireNotNull(snapshot, "snapshot");
        if (snapshot.version() < 0L) {
            throw new IllegalArgumentException("Snapshot version cannot be negative");
        } else {
            requireNotNull(snapshot.content(), "snapshot.content");
            requireNotNull(snapshot.deletedIds(), "snapshot.deletedIds");
            IntOpenHashSet seenIds = new IntOpenHashSet();

            for (ChatMember content : snapshot.content()) {
                requireNotNull(content, "snapshot content entry");
                requireNotNull(content.userName(), "user-content user name");
                requireNotNull(content.content(), "user-content content");
                requireNotNull(content.context(), "user-content context");
                if (!seenIds.add(content.id())) {
                    throw new IllegalArgumentException("Snapshot contains duplicate content id " + content.id());
                }
            }

            for (Integer id : snapshot.deletedIds()) {
                requireNotNull(id, "deleted user-content id");
                if (!seenIds.add(id)) {
                    throw new IllegalArgumentException("Snapshot contains duplicate or conflicting id " + id);
                }
            }

        }
    }

    private static void requireNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }

    /**
     * The original failure stays the thrown exception, and an I/O failure from close is attached
     * to it as suppressed.
     */
    private void closeAfterFailure(Throwable error) {
        try {
            this.close();
        } catch (Exception closeError) {
            // close() rethrows I/O failures without declaring them
            if (!(closeError instanceof IOException)) {
                throw closeError;
            }

            error.addSuppressed(closeError);
        }

    }

    /**
     * Each key gets a new list so removals on the copy cannot reach the live index. The maps
     * inside the lists' elements are primitive longs, so copying the lists is enough.
     */
    private static Object2ObjectOpenHashMap<String, LongArrayList> copyIndex(Object2ObjectOpenHashMap<String, LongArrayList> source) {
        Object2ObjectOpenHashMap<String, LongArrayList> copy = new Object2ObjectOpenHashMap<>(source.size());

        for (Map.Entry<String, LongArrayList> entry : source.entrySet()) {
            LongArrayList value = entry.getValue();
            copy.put(entry.getKey(), new LongArrayList(value));
        }

        return copy;
    }

    /**
     * Returns the byte length of the removed record, or 0 when the id is unknown, so deleting an
     * absent id is a no-op. The stored record is re-read and must match the checksum, id and key
     * index before anything is removed.
     */
    private int removeContent(Object2ObjectOpenHashMap<String, LongArrayList> targetIndex, Long2IntOpenHashMap targetChecksums, Int2LongOpenHashMap targetIdOffsets, int id) throws IOException {
        if (!targetIdOffsets.containsKey(id)) {
            return 0;
        } else {
            long packedReference = targetIdOffsets.get(id);
            if (!targetChecksums.containsKey(packedReference)) {
                throw corruptionError("Content reference has no checksum");
            } else {
                RecipientSlot slot = this.readRecordAt(this.activeDataChannel(), lowInt(packedReference), this.committedLength);
                if (slot.checksum != targetChecksums.get(packedReference)) {
                    throw corruptionError("Stored content checksum mismatch");
                } else if (slot.member.id() != id) {
                    throw corruptionError("Content id index does not match stored record");
                } else {
                    String key = contentKey(slot.member.userName(), slot.member.contextType());
                    LongArrayList references = targetIndex.get(key);
                    if (references == null) {
                        throw corruptionError("Content id index does not match context index");
                    } else {
                        int referenceIndex = references.indexOf(packedReference);
                        if (referenceIndex < 0) {
                            throw corruptionError("Content id index does not match context index");
                        } else {
                            references.removeLong(referenceIndex);
                            // Empty lists are removed because checkpoints require every key to
                            // have at least one reference.
                            if (references.isEmpty()) {
                                targetIndex.remove(key);
                            }

                            targetChecksums.remove(packedReference);
                            targetIdOffsets.remove(id);
                            return slot.length;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the record at the current end of the target file and registers it in all three maps.
     * The bound check keeps offset + length within Integer.MAX_VALUE so the offset fits the low 32
     * bits. Example: offset 2,147,483,000 plus a 700-byte record exceeds 2,147,483,647 and throws.
     */
    private void addRecord(FileChannel targetChannel, Object2ObjectOpenHashMap<String, LongArrayList> targetIndex, Long2IntOpenHashMap targetChecksums, Int2LongOpenHashMap targetIdOffsets, ChatMember content) throws IOException {
        if (targetIdOffsets.containsKey(content.id())) {
            throw new IOException("User-content id already exists in candidate index");
        } else {
            long contentOffset = targetChannel.size();
            long recordBytes = recordSize(content);
            if (contentOffset >= 0L && recordBytes <= Integer.MAX_VALUE - contentOffset) {
                targetChannel.position(contentOffset);
                int checksum = this.writeRecord(targetChannel, content);
                String key = contentKey(content.userName(), content.contextType());
                LongArrayList references = targetIndex.get(key);
                if (references == null) {
                    references = new LongArrayList();
                    targetIndex.put(key, references);
                }

                long packedReference = packIntPair(content.id(), (int) contentOffset);
                references.add(packedReference);
                targetChecksums.put(packedReference, checksum);
                targetIdOffsets.put(content.id(), packedReference);
            } else {
                throw new IOException("Content file exceeds 2GB limit");
            }
        }
    }

    /**
     * Returns records in the key's list order, re-reading each from the active data file and
     * re-verifying checksum, id and key. An unknown key yields an immutable empty list.
     */
    public synchronized List<ChatMember> getUserContent(String userName, int contextType) {
        String key = contentKey(userName, contextType);
        LongArrayList references = this.index.get(key);
        if (references != null && !references.isEmpty()) {
            ArrayList<ChatMember> result = new ArrayList<>(references.size());

            for (int i = 0; i < references.size(); ++i) {
                result.add(this.readRecord(references.getLong(i), key));
            }

            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The prefix match is anchored at the start, so content type 3 builds "3:", which matches
     * "3:alice", yielding "alice", but not "13:alice".
     */
    public void forEachUserName(int contentType, Consumer<String> callback) {
        String prefix = contentType + ":";
        int prefixLength = prefix.length();
        ArrayList<String> userNames = new ArrayList<>();
        synchronized (this) {
            for (String key : this.index.keySet()) {
                if (key.startsWith(prefix)) {
                    userNames.add(key.substring(prefixLength));
                }
            }
        }

        // the callback runs outside the lock
        for (String userName : userNames) {
            callback.accept(userName);
        }

    }

    private ChatMember readRecord(long packedReference, String key) {
        try {
            RecipientSlot slot = this.readRecordAt(this.activeDataChannel(), lowInt(packedReference), this.committedLength);
            this.validateRecord(key, packedReference, slot, this.checksums);
            return slot.member;
        } catch (IOException error) {
            throw new RuntimeException(error);
        }
    }

    private void validateRecord(String key, long packedReference, RecipientSlot slot, Long2IntOpenHashMap expectedChecksums) throws IOException {
        if (!expectedChecksums.containsKey(packedReference)) {
            throw corruptionError("Content reference has no checksum");
        } else if (slot.checksum != expectedChecksums.get(packedReference)) {
            throw corruptionError("Stored content checksum mismatch");
        } else if (slot.member.id() != highInt(packedReference)) {
            throw corruptionError("Index id does not match stored record");
        } else {
            String expectedKey = contentKey(slot.member.userName(), slot.member.contextType());
            if (!key.equals(expectedKey)) {
                throw corruptionError("Index key does not match stored record");
            }
        }
    }

    /**
     * Reads one record, checking each field against committedEndOffset so a bad offset or length
     * cannot read past committed data. The returned checksum is computed here from the bytes read;
     * callers compare it with the index. Its length equals the record's recordSize.
     */
    private RecipientSlot readRecordAt(FileChannel channel, int recordOffset, long committedEndOffset) throws IOException {
        // The header check assumes at least 24 bytes remain; the string reads that follow are
        // checked again one by one.
        if (recordOffset >= 0 && committedEndOffset >= 0L && committedEndOffset <= channel.size() && (long) recordOffset + RECORD_HEADER_BYTES <= committedEndOffset) {
            channel.position(recordOffset);
            long recordStart = channel.position();
            CRC32C checksum = new CRC32C();
            int id = readCheckedInt(channel, committedEndOffset, checksum);
            int flags = readCheckedInt(channel, committedEndOffset, checksum);
            String userName = readCheckedString(65536, "user name", channel, committedEndOffset, checksum);
            String textContent = readCheckedString(16777216, "content", channel, committedEndOffset, checksum);
            String context = readCheckedString(16777216, "context", channel, committedEndOffset, checksum);
            int contextType = readCheckedInt(channel, committedEndOffset, checksum);
            ChatMember member = new ChatMember(id, userName, textContent, context, contextType, flags);
            int recordLength = Math.toIntExact(channel.position() - recordStart);
            int storedChecksum = (int) checksum.getValue();
            return new RecipientSlot(member, storedChecksum, recordLength);
        } else {
            throw corruptionError("Content reference has invalid offset " + recordOffset);
        }
    }

    private static int readCheckedInt(FileChannel channel, long committedEndOffset, CRC32C checksum) throws IOException {
        if (INT_BYTES > committedEndOffset - channel.position()) {
            throw new EOFException("Content record exceeds committed length");
        } else {
            return readChecksummedInt(channel, checksum);
        }
    }

    private static String readCheckedString(int maxBytes, String fieldName, FileChannel channel, long committedEndOffset, CRC32C checksum) throws IOException {
        int byteLength = readCheckedInt(channel, committedEndOffset, checksum);
        // The declared length is bounded before any buffer is allocated, so a corrupt length
        // cannot request a huge array.
        requireRecordLengthUpTo(byteLength, maxBytes, fieldName);
        if (byteLength > committedEndOffset - channel.position()) {
            throw new EOFException("Truncated " + fieldName + " in content store");
        } else {
            byte[] bytes = readChecksummedBytes(channel, byteLength, checksum);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Field order must mirror readRecordAt exactly, since both the reader and the CRC depend on
     * it. The returned CRC covers every byte written for the record.
     */
    private int writeRecord(FileChannel channel, ChatMember content) throws IOException {
        CRC32C checksum = new CRC32C();
        writeChecksummedInt(channel, content.id(), checksum);
        writeChecksummedInt(channel, content.flags(), checksum);
        this.writeCheckedString(content.userName(), 65536, "user name", channel, checksum);
        this.writeCheckedString(content.content(), 16777216, "content", channel, checksum);
        this.writeCheckedString(content.context(), 16777216, "context", channel, checksum);
        writeChecksummedInt(channel, content.contextType(), checksum);
        return (int) checksum.getValue();
    }

    private void writeCheckedString(String value, int maxBytes, String fieldName, FileChannel channel, CRC32C checksum) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        requireLengthUpTo(bytes.length, maxBytes, fieldName);
        writeChecksummedInt(channel, bytes.length, checksum);
        writeChecksummedBytes(channel, bytes, checksum);
    }

    private static void writeIntBuffer(ByteBuffer buffer, int value, FileChannel channel) throws IOException {
        // rewind resets position to 0 so the buffer can be refilled; flip then limits it to the
        // four bytes just written.
        buffer.rewind();
        buffer.putInt(value);
        buffer.flip();
        writeFully(channel, buffer);
    }

    /**
     * hadCheckpoint is taken before parsing, so a store whose checkpoint files all fail validation
     * is reset rather than treated as a legacy store. After a checkpoint is chosen, any data past
     * its committed length, such as an interrupted append, is truncated.
     */
    private void load() {
        try {
            Path firstCheckpoint = this.checkpointPath(0);
            Path secondCheckpoint = this.checkpointPath(1);
            boolean hadCheckpoint = Files.exists(firstCheckpoint, LinkOption.NOFOLLOW_LINKS) || Files.exists(secondCheckpoint, LinkOption.NOFOLLOW_LINKS);
            ChatStoreState firstState = this.readCheckpointSlot(0);
            ChatStoreState secondState = this.readCheckpointSlot(1);
            this.slotFlags[0] = slotMask(firstState);
            this.slotFlags[1] = slotMask(secondState);
            ChatStoreState checkpoint = chooseCheckpoint(firstState, secondState);
            if (checkpoint != null) {
                this.applyCheckpoint(checkpoint);
                this.truncateToCheckpoint(checkpoint);
            } else if (hadCheckpoint) {
                this.resetStore();
            } else {
                this.recoverLegacyStore();
            }

        } catch (IOException error) {
            throw new RuntimeException("Unable to load user-content store", error);
        }
    }

    private ChatStoreState readCheckpointSlot(int slot) throws IOException {
        Path path = this.checkpointPath(slot);
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        } else {
            try {
                return this.parseCheckpoint(path, slot);
            } catch (ChatIoException error) {
                // a corrupt or truncated checkpoint counts as absent
                return null;
            }
        }
    }

    /**
     * Layout: magic, format, generation, version, length, and in format 3 a data slot (format 2
     * implies slot 0). Then the key count, and per key its length, bytes, reference count and
     * (long reference, int checksum) pairs. Last come a CRC over all of that and the footer magic.
     * Each count is checked against the bytes left before allocating.
     */
    private ChatStoreState parseCheckpoint(Path path, int slot) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            CRC32C checksum = new CRC32C();
            if (readChecksummedInt(channel, checksum) != CHECKPOINT_MAGIC) {
                throw corruptionError("Invalid checkpoint magic");
            }

            int format = readChecksummedInt(channel, checksum);
            if (format != FORMAT_V2 && format != FORMAT_V3) {
                throw new ChatDecodeException("Unsupported user-content checkpoint format " + format);
            }

            long checkpointGeneration = readChecksummedLong(channel, checksum);
            long checkpointVersion = readChecksummedLong(channel, checksum);
            long checkpointLength = readChecksummedLong(channel, checksum);
            int checkpointDataSlot = format == FORMAT_V2 ? 0 : readChecksummedInt(channel, checksum);
            if (checkpointGeneration > 0L && checkpointVersion >= 0L && checkpointLength >= 0L && checkpointLength <= Integer.MAX_VALUE && (checkpointDataSlot == 0 || checkpointDataSlot == 1)) {
                FileChannel checkpointChannel = this.openDataChannel(checkpointDataSlot, false);
                if (checkpointChannel != null && checkpointLength <= checkpointChannel.size()) {
                    int indexKeyCount = readChecksummedInt(channel, checksum);
                    requireNonNegativeCount(indexKeyCount, MAX_ENTRY_COUNT, "index key count");
                    // Each key needs at least a length int and a count int, so 1000 keys require
                    // at least 8000 body bytes.
                    if ((long) indexKeyCount * INT_BYTES * 2L > checkpointBodyLength(channel)) {
                        throw corruptionError("Index key count exceeds checkpoint bytes");
                    } else {
                        Object2ObjectOpenHashMap<String, LongArrayList> parsedIndex = new Object2ObjectOpenHashMap<>(indexKeyCount);
                        Long2IntOpenHashMap parsedChecksums = new Long2IntOpenHashMap();
                        Int2LongOpenHashMap parsedIdOffsets = new Int2LongOpenHashMap();
                        long declaredReferences = 0L;

                        for (int keyIndex = 0; keyIndex < indexKeyCount; ++keyIndex) {
                            int keyByteCount = readChecksummedInt(channel, checksum);
                            requireNonNegativeCount(keyByteCount, MAX_KEY_BYTES, "index key length");
                            if ((long) keyByteCount + INT_BYTES > checkpointBodyLength(channel)) {
                                throw corruptionError("Index key exceeds checkpoint bytes");
                            }

                            byte[] keyBytes = readChecksummedBytes(channel, keyByteCount, checksum);
                            String key = new String(keyBytes, StandardCharsets.UTF_8);
                            if (parsedIndex.containsKey(key)) {
                                throw corruptionError("Duplicate index key");
                            }

                            int referenceCount = readChecksummedInt(channel, checksum);
                            requirePositiveCount(referenceCount, MAX_REFERENCE_COUNT, "index reference count");
                            declaredReferences += referenceCount;
                            // Reference count times 12 bytes must fit in what remains, and the
                            // total across keys is capped at MAX_REFERENCE_COUNT.
                            if (declaredReferences <= MAX_REFERENCE_COUNT && (long) referenceCount * INDEX_REFERENCE_BYTES <= checkpointBodyLength(channel)) {
                                LongArrayList references = new LongArrayList(referenceCount);

                                for (int referenceIndex = 0; referenceIndex < referenceCount; ++referenceIndex) {
                                    long packedReference = readChecksummedLong(channel, checksum);
                                    int referenceChecksum = readChecksummedInt(channel, checksum);
                                    if (parsedChecksums.containsKey(packedReference)) {
                                        throw corruptionError("Duplicate checkpoint reference");
                                    }

                                    references.add(packedReference);
                                    parsedChecksums.put(packedReference, referenceChecksum);
                                }

                                parsedIndex.put(key, references);
                            } else {
                                throw corruptionError("Index references exceed checkpoint bounds");
                            }
                        }

                        // These two trailer ints are read without the checksum, since the CRC
                        // covers only the bytes before it.
                        int storedChecksum = readInt(channel);
                        int footerMagic = readInt(channel);
                        if (Integer.toUnsignedLong(storedChecksum) != checksum.getValue()) {
                            throw corruptionError("Checkpoint checksum mismatch");
                        } else if (footerMagic == CHECKPOINT_FOOTER_MAGIC && channel.position() == channel.size()) {
                            // A checkpoint is accepted only if every referenced record in its data
                            // file matches. This also rebuilds the id map and the live byte count,
                            // which the file does not store.
                            long validatedLiveBytes = this.validateContent(checkpointChannel, parsedIndex, parsedChecksums, parsedIdOffsets, checkpointLength, false);
                            return new ChatStoreState(slot, checkpointDataSlot, checkpointGeneration, checkpointVersion, checkpointLength, validatedLiveBytes, parsedIndex, parsedChecksums, parsedIdOffsets);
                        } else {
                            throw corruptionError("Checkpoint footer is invalid");
                        }
                    }
                } else {
                    throw corruptionError("Checkpoint data file is missing or truncated");
                }
            } else {
                throw corruptionError("Invalid checkpoint header values");
            }
        } catch (EOFException endOfFile) {
            throw new ChatIoException("Truncated checkpoint", endOfFile);
        }
    }

    /**
     * Validates the arguments and index consistency, then replaces the slot's file with a format 3
     * checkpoint that is forced and directory-synced before returning. The returned state is what
     * callers adopt via restoreCheckpoint.
     */
    private ChatStoreState writeCheckpoint(int slot, long checkpointGeneration, long checkpointVersion, int checkpointDataSlot, long checkpointLength, long checkpointLiveBytes, Object2ObjectOpenHashMap<String, LongArrayList> checkpointIndex, Long2IntOpenHashMap checkpointChecksums, Int2LongOpenHashMap checkpointIdOffsets) throws IOException {
        this.checkDataFile(this.dataPath(checkpointDataSlot));
        FileChannel dataChannel = this.openDataChannel(checkpointDataSlot, false);
        if (slot != 0 && slot != 1 || checkpointGeneration <= 0L || checkpointVersion < 0L || checkpointDataSlot != 0 && checkpointDataSlot != 1 || checkpointLength > Integer.MAX_VALUE || checkpointLiveBytes < 0L || checkpointLiveBytes > checkpointLength || dataChannel == null || checkpointLength > dataChannel.size()) {
            throw new IOException("Invalid user-content checkpoint header values");
        }

        requireNonNegativeCount(checkpointIndex.size(), MAX_ENTRY_COUNT, "index key count");
        validateIndexes(checkpointIndex, checkpointChecksums, checkpointIdOffsets);
        Path checkpointPath = this.checkpointPath(slot);
        int slotBit = 1 << checkpointDataSlot;
        // The new bit is ORed in before the old file is deleted, so while the slot is being
        // replaced its flags cover both the old and the new data slot. It is narrowed to the new
        // bit only after the write is durable.
        this.slotFlags[slot] |= slotBit;
        deleteIfRegular(checkpointPath, "user-content checkpoint");

        try (FileChannel channel = FileChannel.open(checkpointPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            CRC32C checksum = new CRC32C();
            writeChecksummedInt(channel, CHECKPOINT_MAGIC, checksum);
            writeChecksummedInt(channel, FORMAT_V3, checksum);
            writeChecksummedLong(channel, checkpointGeneration, checksum);
            writeChecksummedLong(channel, checkpointVersion, checksum);
            writeChecksummedLong(channel, checkpointLength, checksum);
            writeChecksummedInt(channel, checkpointDataSlot, checksum);
            writeChecksummedInt(channel, checkpointIndex.size(), checksum);
            long expectedReferences = 0L;

            for (Map.Entry<String, LongArrayList> indexEntry : checkpointIndex.entrySet()) {
                byte[] keyBytes = indexEntry.getKey().getBytes(StandardCharsets.UTF_8);
                requireNonNegativeCount(keyBytes.length, MAX_KEY_BYTES, "index key length");
                writeChecksummedInt(channel, keyBytes.length, checksum);
                writeChecksummedBytes(channel, keyBytes, checksum);
                LongArrayList references = indexEntry.getValue();
                requirePositiveCount(references.size(), MAX_REFERENCE_COUNT, "index reference count");
                expectedReferences += references.size();
                if (expectedReferences > MAX_REFERENCE_COUNT) {
                    throw new IOException("User-content index exceeds reference limit");
                }

                writeChecksummedInt(channel, references.size(), checksum);

                for (int referenceIndex = 0; referenceIndex < references.size(); ++referenceIndex) {
                    long packedReference = references.getLong(referenceIndex);
                    if (!checkpointChecksums.containsKey(packedReference)) {
                        throw new IOException("User-content reference has no checksum");
                    }

                    writeChecksummedLong(channel, packedReference, checksum);
                    writeChecksummedInt(channel, checkpointChecksums.get(packedReference), checksum);
                }
            }

            // Every checksum entry must belong to a written reference, so the checkpoint cannot
            // carry orphan checksums.
            if (checkpointChecksums.size() != expectedReferences) {
                throw new IOException("User-content checksum index has unreferenced entries");
            } else {
                writeInt(channel, (int) checksum.getValue());
                writeInt(channel, CHECKPOINT_FOOTER_MAGIC);
                channel.force(true);
                this.syncDirectory();
            }
        }

        this.slotFlags[slot] = slotBit;
        return new ChatStoreState(slot, checkpointDataSlot, checkpointGeneration, checkpointVersion, checkpointLength, checkpointLiveBytes, checkpointIndex, checkpointChecksums, checkpointIdOffsets);
    }

    /**
     * Every reference needs a checksum and an id entry pointing back at that exact reference, and
     * the three maps must have equal sizes. That equality also rules out entries that no list
     * references.
     */
    private static void validateIndexes(Object2ObjectOpenHashMap<String, LongArrayList> indexToValidate, Long2IntOpenHashMap checksumsToValidate, Int2LongOpenHashMap idOffsetsToValidate) throws IOException {
        long validatedReferences = 0L;

        for (Map.Entry<String, LongArrayList> indexEntry : indexToValidate.entrySet()) {
            LongArrayList references = indexEntry.getValue();
            requirePositiveCount(references.size(), MAX_REFERENCE_COUNT, "index reference count");
            validatedReferences += references.size();
            if (validatedReferences > MAX_REFERENCE_COUNT) {
                throw new IOException("User-content index exceeds reference limit");
            }

            for (int referenceIndex = 0; referenceIndex < references.size(); ++referenceIndex) {
                long packedReference = references.getLong(referenceIndex);
                int contentId = highInt(packedReference);
                if (!checksumsToValidate.containsKey(packedReference)) {
                    throw new IOException("User-content reference has no checksum");
                }

                if (!idOffsetsToValidate.containsKey(contentId) || idOffsetsToValidate.get(contentId) != packedReference) {
                    throw new IOException("User-content id index does not match references");
                }
            }
        }

        if (checksumsToValidate.size() != validatedReferences || idOffsetsToValidate.size() != validatedReferences) {
            throw new IOException("User-content checkpoint indexes have inconsistent counts");
        }
    }

    /**
     * Both legacy files plus a pre-existing primary file are required for migration; anything
     * partial, or any decode failure, resets the store. With no legacy files, only a non-empty
     * primary file triggers a reset. A brand-new store keeps its empty state with no checkpoint
     * written.
     */
    private void recoverLegacyStore() throws IOException {
        Path legacyIndex = this.directory.resolve(LEGACY_INDEX_FILE);
        Path legacyVersion = this.directory.resolve(LEGACY_VERSION_FILE);
        boolean hasLegacyIndex = Files.exists(legacyIndex, LinkOption.NOFOLLOW_LINKS);
        boolean hasLegacyVersion = Files.exists(legacyVersion, LinkOption.NOFOLLOW_LINKS);
        if (hasLegacyIndex || hasLegacyVersion) {
            if (hasLegacyIndex && hasLegacyVersion && this.primaryExists) {
                try {
                    readLegacyVersion(legacyVersion);
                    Object2ObjectOpenHashMap<String, LongArrayList> legacyIndexMap = this.readLegacyIndex(legacyIndex);
                    Long2IntOpenHashMap migratedChecksums = new Long2IntOpenHashMap();
                    Int2LongOpenHashMap migratedIdOffsets = new Int2LongOpenHashMap();
                    long legacyDataLength = this.primaryChannel.size();
                    // Legacy references carry no checksums, so recordChecksums is true and the
                    // checksums are computed from the stored records while they are validated.
                    long migratedLiveBytes = this.validateContent(this.primaryChannel, legacyIndexMap, migratedChecksums, migratedIdOffsets, legacyDataLength, true);
                    this.index = legacyIndexMap;
                    this.checksums = migratedChecksums;
                    this.idOffsets = migratedIdOffsets;
                    this.committedLength = legacyDataLength;
                    this.liveBytes = migratedLiveBytes;
                    this.generation = 0L;
                    this.checkpointSlot = -1;
                    this.dataSlot = 0;
                    // No checkpoint is written yet; the migrated state lives only in memory until
                    // the next applySnapshot compacts and commits.
                    this.rebuilding = true;
                    this.version = 0L;
                } catch (ChatIoException ignored) {
                    this.resetStore();
                }
            } else {
                this.resetStore();
            }

        } else {
            if (this.primaryExists && this.primaryChannel.size() > 0L) {
                this.resetStore();
            }

        }
    }

    /**
     * The file must be exactly eight bytes and hold a non-negative long. Anything else becomes a
     * ChatIoException, which sends migration to resetStore.
     */
    private static long readLegacyVersion(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            if (channel.size() != LEGACY_VERSION_BYTES) {
                throw corruptionError("Legacy version marker has invalid length");
            } else {
                long value = readLong(channel);
                if (value < 0L) {
                    throw corruptionError("Legacy version marker is negative");
                } else {
                    return value;
                }
            }
        } catch (EOFException error) {
            throw new ChatIoException("Truncated legacy version", error);
        }
    }

    /**
     * Layout: key count, then per key its length, bytes, reference count and plain long
     * references. Bytes must end exactly after the last key.
     */
    private Object2ObjectOpenHashMap<String, LongArrayList> readLegacyIndex(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            int indexKeyCount = readInt(channel);
            requireNonNegativeCount(indexKeyCount, MAX_ENTRY_COUNT, "legacy index key count");
            if ((long) indexKeyCount * INT_BYTES * 2L > channel.size() - channel.position()) {
                throw corruptionError("Legacy index key count exceeds file bytes");
            } else {
                Object2ObjectOpenHashMap<String, LongArrayList> parsedIndex = new Object2ObjectOpenHashMap<>(indexKeyCount);
                long declaredReferences = 0L;

                for (int keyIndex = 0; keyIndex < indexKeyCount; ++keyIndex) {
                    int keyByteCount = readInt(channel);
                    requireNonNegativeCount(keyByteCount, MAX_KEY_BYTES, "legacy index key length");
                    if ((long) keyByteCount + INT_BYTES > channel.size() - channel.position()) {
                        throw corruptionError("Legacy index key exceeds file bytes");
                    }

                    ByteBuffer buffer = ByteBuffer.allocate(keyByteCount);
                    readFully(channel, buffer);
                    byte[] keyBytes = buffer.array();
                    String key = new String(keyBytes, StandardCharsets.UTF_8);
                    if (parsedIndex.containsKey(key)) {
                        throw corruptionError("Duplicate legacy index key");
                    }

                    int referenceCount = readInt(channel);
                    requirePositiveCount(referenceCount, MAX_REFERENCE_COUNT, "legacy index reference count");
                    declaredReferences += referenceCount;
                    if (declaredReferences <= MAX_REFERENCE_COUNT && (long) referenceCount * LONG_BYTES <= channel.size() - channel.position()) {
                        LongArrayList references = new LongArrayList(referenceCount);

                        for (int referenceIndex = 0; referenceIndex < referenceCount; ++referenceIndex) {
                            references.add(readLong(channel));
                        }

                        parsedIndex.put(key, references);
                    } else {
                        throw corruptionError("Legacy index references exceed file bounds");
                    }
                }

                if (channel.position() != channel.size()) {
                    throw corruptionError("Legacy index contains trailing bytes");
                } else {
                    return parsedIndex;
                }
            }
        } catch (EOFException error) {
            throw new ChatIoException("Truncated legacy index", error);
        }
    }

    private Path checkpointPath(int slot) {
        return this.directory.resolve(CHECKPOINT_FILE_PREFIX + slot);
    }

    /**
     * Equal generations are accepted only when both states are identical. Otherwise the newer must
     * not lower the version and, within the same data slot, must not shrink the committed length.
     * Example: generation 5 on slot 0 at 1000 bytes against generation 4 on slot 0 at 1200 bytes
     * throws, while generation 5 on slot 1 at 300 bytes is accepted.
     */
    private static ChatStoreState chooseCheckpoint(ChatStoreState first, ChatStoreState second) throws IOException {
        if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        } else {
            if (first.generation == second.generation) {
                if (first.version == second.version && first.dataSlot == second.dataSlot && first.committedLength == second.committedLength && first.liveBytes == second.liveBytes && first.index.equals(second.index) && first.checksums.equals(second.checksums) && first.idOffsets.equals(second.idOffsets)) {
                    return first;
                }

                throw new IOException("Conflicting user-content checkpoints have equal generations");
            } else {
                ChatStoreState newer = first.generation > second.generation ? first : second;
                ChatStoreState older = newer == first ? second : first;
                if (newer.version >= older.version && (newer.dataSlot != older.dataSlot || newer.committedLength >= older.committedLength)) {
                    return newer;
                } else {
                    throw new IOException("User-content checkpoint lineage moves backwards");
                }
            }
        }
    }

    private static int slotMask(ChatStoreState state) {
        return state == null ? 0 : 1 << state.dataSlot;
    }

    /**
     * Adopts the state's maps by reference rather than copying them, and clears rebuilding.
     */
    private void applyCheckpoint(ChatStoreState state) {
        this.index = state.index;
        this.checksums = state.checksums;
        this.idOffsets = state.idOffsets;
        this.generation = state.generation;
        this.committedLength = state.committedLength;
        this.liveBytes = state.liveBytes;
        this.checkpointSlot = state.checkpointSlot;
        this.dataSlot = state.dataSlot;
        this.rebuilding = false;
        this.version = state.version;
    }

    private void restoreCheckpoint(ChatStoreState state) {
        this.applyCheckpoint(state);
    }

    /**
     * A file longer than the committed length has its extra tail cut and forced; a shorter file
     * cannot contain the committed records and is treated as corrupt.
     */
    private void truncateToCheckpoint(ChatStoreState state) throws IOException {
        this.checkDataFile(this.dataPath(state.dataSlot));
        FileChannel channel = this.openDataChannel(state.dataSlot, false);
        if (channel == null) {
            throw corruptionError("Selected user-content data file is missing");
        } else {
            long actualLength = channel.size();
            if (actualLength < state.committedLength) {
                throw corruptionError("Content file is shorter than its committed checkpoint");
            } else {
                if (actualLength > state.committedLength) {
                    channel.truncate(state.committedLength);
                    channel.force(true);
                }

                channel.position(state.committedLength);
            }
        }
    }

    /**
     * Empties both data files, recreating the alternate one, then commits an empty checkpoint with
     * generation 1 into slot 0. Flags are cleared first so no slot still claims to reference the
     * discarded data.
     */
    private void resetStore() throws IOException {
        this.checkDataFile(this.dataPath(0));
        FileChannel alternate = this.openDataChannel(1, true);
        this.primaryChannel.truncate(0L);
        this.primaryChannel.force(true);
        alternate.truncate(0L);
        alternate.force(true);
        Object2ObjectOpenHashMap<String, LongArrayList> emptyIndex = new Object2ObjectOpenHashMap<>();
        Long2IntOpenHashMap emptyChecksums = new Long2IntOpenHashMap();
        Int2LongOpenHashMap emptyIdOffsets = new Int2LongOpenHashMap();
        this.slotFlags[0] = 0;
        this.slotFlags[1] = 0;
        ChatStoreState emptyCheckpoint = this.writeCheckpoint(0, 1L, 0L, 0, 0L, 0L, emptyIndex, emptyChecksums, emptyIdOffsets);
        this.restoreCheckpoint(emptyCheckpoint);
    }

    /**
     * Truncates the data slot active before the snapshot back to its committed length. Errors are
     * attached to the original failure rather than replacing it.
     */
    private void rollbackChannel(int slot, long length, Throwable suppressed) {
        try {
            FileChannel channel = this.openDataChannel(slot, false);
            if (channel != null && channel.isOpen()) {
                this.checkDataFile(this.dataPath(slot));
                channel.truncate(length);
                channel.position(length);
                channel.force(true);
            }
        } catch (IOException error) {
            suppressed.addSuppressed(error);
        }

    }

    /**
     * Walks every reference, reads its record within committedEndOffset, and fills the empty
     * targetIdOffsets. Duplicate ids or offsets are rejected. With recordChecksums true it records
     * each computed checksum; otherwise it requires a match. It returns the summed record lengths,
     * which cannot exceed the committed length.
     */
    private long validateContent(FileChannel contentChannel, Object2ObjectOpenHashMap<String, LongArrayList> sourceIndex, Long2IntOpenHashMap expectedChecksums, Int2LongOpenHashMap targetIdOffsets, long committedEndOffset, boolean recordChecksums) throws IOException {
        if (committedEndOffset >= 0L && committedEndOffset <= Integer.MAX_VALUE && committedEndOffset <= contentChannel.size()) {
            if (!targetIdOffsets.isEmpty()) {
                throw corruptionError("Content id index must be empty before validation");
            } else {
                IntOpenHashSet usedOffsets = new IntOpenHashSet();
                long declaredReferences = 0L;
                long liveBytes = 0L;

                for (Map.Entry<String, LongArrayList> indexEntry : sourceIndex.entrySet()) {
                    LongArrayList references = indexEntry.getValue();
                    declaredReferences += references.size();
                    if (declaredReferences > MAX_REFERENCE_COUNT) {
                        throw corruptionError("Index contains too many references");
                    }

                    for (int referenceIndex = 0; referenceIndex < references.size(); ++referenceIndex) {
                        long packedReference = references.getLong(referenceIndex);
                        int contentId = highInt(packedReference);
                        int recordOffset = lowInt(packedReference);
                        if (targetIdOffsets.containsKey(contentId)) {
                            throw corruptionError("Duplicate content id " + contentId);
                        }

                        if (!usedOffsets.add(recordOffset)) {
                            throw corruptionError("Duplicate content offset " + recordOffset);
                        }

                        targetIdOffsets.put(contentId, packedReference);
                        RecipientSlot slot = this.readRecordAt(contentChannel, recordOffset, committedEndOffset);
                        liveBytes += slot.length;
                        if (recordChecksums) {
                            expectedChecksums.put(packedReference, slot.checksum);
                        } else {
                            if (!expectedChecksums.containsKey(packedReference)) {
                                throw corruptionError("Content reference has no checksum");
                            }

                            if (expectedChecksums.get(packedReference) != slot.checksum) {
                                throw corruptionError("Stored content checksum mismatch");
                            }
                        }

                        ChatMember member = slot.member;
                        if (member.id() != contentId) {
                            throw corruptionError("Index id does not match stored record");
                        }

                        String expectedKey = contentKey(member.userName(), member.contextType());
                        if (!indexEntry.getKey().equals(expectedKey)) {
                            throw corruptionError("Index key does not match stored record");
                        }
                    }
                }

                // Size equality catches checksum entries that no reference uses. With
                // recordChecksums true this also requires that the checksum map started empty.
                if (expectedChecksums.size() != declaredReferences) {
                    throw corruptionError("Content checksum index does not match references");
                } else if (targetIdOffsets.size() != declaredReferences) {
                    throw corruptionError("Content id index does not match references");
                } else if (liveBytes > committedEndOffset) {
                    throw corruptionError("Live user-content bytes exceed committed content length");
                } else {
                    return liveBytes;
                }
            }
        } else {
            throw corruptionError("Committed content length is invalid");
        }
    }

    /**
     * Bytes left before the eight-byte trailer (CRC and footer magic). A negative value means the
     * file cannot even hold the trailer.
     */
    private static long checkpointBodyLength(FileChannel channel) throws IOException {
        long remainingLength = channel.size() - channel.position() - INT_BYTES - INT_BYTES;
        if (remainingLength < 0L) {
            throw corruptionError("Checkpoint is shorter than its trailer");
        } else {
            return remainingLength;
        }
    }

    private static void requireNonNegativeCount(int value, int maxValue, String fieldName) throws ChatIoException {
        if (value < 0 || value > maxValue) {
            throw corruptionError(fieldName + " is outside [0, " + maxValue + "]");
        }
    }

    private static void requirePositiveCount(int value, int maxValue, String fieldName) throws ChatIoException {
        if (value <= 0 || value > maxValue) {
            throw corruptionError(fieldName + " is outside [1, " + maxValue + "]");
        }
    }

    /**
     * Throws a plain IOException for oversized input about to be written. The record variant below
     * reports the same condition in stored data as corruption.
     */
    private static void requireLengthUpTo(int value, int maxValue, String fieldName) throws IOException {
        if (value < 0 || value > maxValue) {
            throw new IOException(fieldName + " length is outside [0, " + maxValue + "]");
        }
    }

    private static void requireRecordLengthUpTo(int value, int maxValue, String fieldName) throws ChatIoException {
        if (value < 0 || value > maxValue) {
            throw corruptionError(fieldName + " length is outside [0, " + maxValue + "]");
        }
    }

    /**
     * Computes UTF-8 byte lengths and enforces the same limits as writeCheckedString. Example:
     * user name "bob" (3 bytes), content "hi" (2) and empty context give 24 + 5 = 29 bytes.
     */
    private static long recordSize(ChatMember member) throws IOException {
        byte[] userNameBytes = member.userName().getBytes(StandardCharsets.UTF_8);
        byte[] contentBytes = member.content().getBytes(StandardCharsets.UTF_8);
        byte[] contextBytes = member.context().getBytes(StandardCharsets.UTF_8);
        requireLengthUpTo(userNameBytes.length, 65536, "user name");
        requireLengthUpTo(contentBytes.length, 16777216, "content");
        requireLengthUpTo(contextBytes.length, 16777216, "context");
        return RECORD_HEADER_BYTES + (long) userNameBytes.length + contentBytes.length + contextBytes.length;
    }

    private static int readIntFrom(FileChannel channel, ByteBuffer buffer) throws IOException {
        buffer.clear();
        readFully(channel, buffer);
        buffer.flip();
        return buffer.getInt();
    }

    private static int readInt(FileChannel channel) throws IOException {
        return readIntFrom(channel, ByteBuffer.allocate(Integer.BYTES));
    }

    private static long readLongFrom(FileChannel channel, ByteBuffer buffer) throws IOException {
        buffer.clear();
        readFully(channel, buffer);
        buffer.flip();
        return buffer.getLong();
    }

    private static long readLong(FileChannel channel) throws IOException {
        return readLongFrom(channel, ByteBuffer.allocate(Long.BYTES));
    }

    private static void writeInt(FileChannel channel, int value) throws IOException {
        writeIntBuffer(ByteBuffer.allocate(Integer.BYTES), value, channel);
    }

    /**
     * A read returning -1 raises EOFException, which checkpoint and legacy parsers turn into a
     * truncation error. Up to 16 consecutive empty reads are tolerated before giving up.
     */
    private static void readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        int readAttempts = 0;

        while (buffer.hasRemaining()) {
            int bytesRead = channel.read(buffer);
            if (bytesRead < 0) {
                throw new EOFException("Unexpected end of file");
            }

            if (bytesRead == 0) {
                if (++readAttempts > 16) {
                    throw new IOException("File read made no progress");
                }
            } else {
                readAttempts = 0;
            }
        }

    }

    private static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            int bytesWritten = channel.write(buffer);
            if (bytesWritten <= 0) {
                throw new IOException("File write made no progress");
            }
        }

    }

    private static void writeChecksummedInt(FileChannel channel, int value, CRC32C checksum) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.putInt(value);
        buffer.flip();
        // The checksum consumes a read-only duplicate so the buffer's own position stays at 0 for
        // the write. Values are big-endian, the ByteBuffer default.
        checksum.update(buffer.asReadOnlyBuffer());
        writeFully(channel, buffer);
    }

    private static void writeChecksummedLong(FileChannel channel, long value, CRC32C checksum) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(value);
        buffer.flip();
        checksum.update(buffer.asReadOnlyBuffer());
        writeFully(channel, buffer);
    }

    private static void writeChecksummedBytes(FileChannel channel, byte[] bytes, CRC32C checksum) throws IOException {
        checksum.update(bytes, 0, bytes.length);
        writeFully(channel, ByteBuffer.wrap(bytes));
    }

    private static int readChecksummedInt(FileChannel channel, CRC32C checksum) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        readFully(channel, buffer);
        // The duplicate is flipped to cover the four bytes just read before checksumming; the
        // original is then flipped separately to decode the int.
        checksum.update(buffer.asReadOnlyBuffer().flip());
        buffer.flip();
        return buffer.getInt();
    }

    private static long readChecksummedLong(FileChannel channel, CRC32C checksum) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        readFully(channel, buffer);
        checksum.update(buffer.asReadOnlyBuffer().flip());
        buffer.flip();
        return buffer.getLong();
    }

    private static byte[] readChecksummedBytes(FileChannel channel, int byteCount, CRC32C checksum) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(byteCount);
        readFully(channel, buffer);
        checksum.update(buffer.asReadOnlyBuffer().flip());
        return buffer.array();
    }

    private static ChatIoException corruptionError(String message) {
        return new ChatIoException(message);
    }

    public long getVersion() {
        return this.version;
    }

    @Override
    public synchronized void close() {
        IOException firstProblem = null;
        if (this.alternateChannel != null && this.alternateChannel.isOpen()) {
            try {
                this.alternateChannel.close();
            } catch (IOException error) {
                firstProblem = error;
            }
        }

        if (this.lock != null && this.lock.isValid()) {
            try {
                this.lock.release();
            } catch (IOException error) {
                if (firstProblem == null) {
                    firstProblem = error;
                } else {
                    firstProblem.addSuppressed(error);
                }
            }
        }

        if (this.primaryChannel != null && this.primaryChannel.isOpen()) {
            try {
                this.primaryChannel.close();
            } catch (IOException error) {
                if (firstProblem == null) {
                    firstProblem = error;
                } else {
                    firstProblem.addSuppressed(error);
                }
            }
        }

        if (firstProblem != null) {
            throw rethrowUnchecked(firstProblem);
        }
    }

    /**
     * For example, context type 2 and user "ann" give "2:ann". forEachUserName depends on the
     * number coming first.
     */
    private static String contentKey(String userName, int contextType) {
        return contextType + ":" + userName;
    }

    // id in the high 32 bits, record offset in the low 32 bits
    private static long packIntPair(int highValue, int lowValue) {
        // The mask stops a negative offset from sign-extending into the id bits. Example: id 5 and
        // offset 100 pack to 0x0000000500000064.
        return ((long) highValue << 32) | ((long) lowValue & 0xFFFFFFFFL);
    }

    private static int highInt(long packedValue) {
        // The arithmetic shift followed by the int cast returns the original id, negative ids
        // included.
        return (int) (packedValue >> 32);
    }

    private static int lowInt(long packedValue) {
        return (int) packedValue;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
