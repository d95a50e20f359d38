package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.update.ChatMember;
import app.update.ChatSnapshot;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests for UserContentStore, which keeps members by user name and type in a data file plus
 * checkpoints, and moves forward only by versioned snapshots.
 */
class UserContentStoreTest {
    private static final ChatMember ALICE_NOTE = new ChatMember(1, "alice", "first note", "alice", 1, 0);
    private static final ChatMember ALICE_GAME = new ChatMember(2, "alice", "saved game", "alice", 2, 4);
    private static final ChatMember BOB_NOTE = new ChatMember(3, "bob", "bob's note", "table 4", 1, 0);

    @TempDir
    Path dir;

    private static List<String> names(UserContentStore store, int type) {
        List<String> names = new ArrayList<>();
        store.forEachUserName(type, names::add);
        // forEachUserName promises no order, so the names are sorted before comparing.
        names.sort(null);
        return names;
    }

    private UserContentStore storeWithTwoUsers() {
        return new UserContentStore(dir, new ChatSnapshot(1, List.of(ALICE_NOTE, ALICE_GAME, BOB_NOTE), List.of()));
    }

    @Test
    void storesAndReadsBackContentByUserAndType() {
        try (UserContentStore store = storeWithTwoUsers()) {
            assertEquals(1, store.getVersion());
            assertEquals(List.of(ALICE_NOTE), store.getUserContent("alice", 1));
            assertEquals(List.of(ALICE_GAME), store.getUserContent("alice", 2));
            assertEquals(List.of(BOB_NOTE), store.getUserContent("bob", 1));
            assertEquals(List.of(), store.getUserContent("bob", 2));
            assertEquals(List.of("alice", "bob"), names(store, 1));
        }
    }

    @Test
    void laterSnapshotsRewriteAndDeleteAndBadOnesChangeNothing() throws Exception {
        ChatMember rewritten = new ChatMember(1, "alice", "second note", "alice", 1, 0);
        try (UserContentStore store = storeWithTwoUsers()) {
            // Version 3 rewrites id 1 and deletes id 3, bob's only member, so bob also drops out
            // of the name list.
            store.applySnapshot(new ChatSnapshot(3, List.of(rewritten), List.of(3)));
            assertEquals(List.of(rewritten), store.getUserContent("alice", 1));
            assertEquals(List.of(), store.getUserContent("bob", 1));
            assertEquals(List.of("alice"), names(store, 1));

            // The data file size is taken here so the refused snapshots below can be shown to
            // write nothing.
            long size = Files.size(dir.resolve("xan.content"));
            // An older version is refused. The same version (3) is accepted but changes nothing,
            // since bob stays absent. Duplicate ids, or an id that is both written and deleted,
            // are refused.
            assertThrows(IllegalArgumentException.class, () -> store.applySnapshot(new ChatSnapshot(2, List.of(BOB_NOTE), List.of())));
            store.applySnapshot(new ChatSnapshot(3, List.of(BOB_NOTE), List.of()));
            assertThrows(IllegalArgumentException.class, () -> store.applySnapshot(new ChatSnapshot(4, List.of(BOB_NOTE, BOB_NOTE), List.of())));
            assertThrows(IllegalArgumentException.class, () -> store.applySnapshot(new ChatSnapshot(4, List.of(BOB_NOTE), List.of(3))));
            assertEquals(3, store.getVersion());
            assertEquals(List.of(), store.getUserContent("bob", 1));
            assertEquals(size, Files.size(dir.resolve("xan.content")));
        }
    }

    @Test
    void reopensFromCheckpointsAndRefusesASecondOpen() {
        try (UserContentStore store = storeWithTwoUsers()) {
            // A second store on the same directory is refused while the first is open. Once it is
            // closed, the directory reopens from its checkpoint.
            RuntimeException refused = assertThrows(RuntimeException.class, () -> new UserContentStore(dir));
            assertTrue(refused.getMessage().contains("already open"));
        }
        try (UserContentStore store = new UserContentStore(dir)) {
            assertEquals(1, store.getVersion());
            assertEquals(List.of(ALICE_GAME), store.getUserContent("alice", 2));
            assertEquals(List.of(BOB_NOTE), store.getUserContent("bob", 1));
        }
    }

    @Test
    void recoversFromUncommittedBytesAndACorruptNewestCheckpoint() throws Exception {
        try (UserContentStore store = storeWithTwoUsers()) {
            store.applySnapshot(new ChatSnapshot(2, List.of(), List.of(3)));
        }
        Path data = dir.resolve("xan.content");
        long committed = Files.size(data);
        // Three bytes past the committed end stand for an interrupted write. Reopening cuts the
        // file back to the committed size.
        Files.write(data, new byte[] {1, 2, 3}, StandardOpenOption.APPEND);
        try (UserContentStore store = new UserContentStore(dir)) {
            assertEquals(committed, Files.size(data));
            assertEquals(2, store.getVersion());
            store.applySnapshot(new ChatSnapshot(3, List.of(new ChatMember(4, "carol", "hi", "carol", 1, 0)), List.of()));
        }

        // Version 3 went to checkpoint slot 0; breaking it falls back to version 2 in slot 1.
        Path newest = dir.resolve("xao.content.0");
        byte[] checkpoint = Files.readAllBytes(newest);
        checkpoint[20] ^= 1;
        Files.write(newest, checkpoint);
        try (UserContentStore store = new UserContentStore(dir)) {
            assertEquals(2, store.getVersion());
            assertEquals(List.of("alice"), names(store, 1));
            // Falling back to version 2 also cuts the data file back to its size at version 2,
            // which drops carol's record.
            assertEquals(committed, Files.size(data));
        }
    }

    @Test
    void unknownCheckpointFormatStopsTheOpenBeforeAnyChange() throws Exception {
        // A 16-byte checkpoint with an unrecognised second int must stop the open with
        // ChatDecodeException as the cause, before the data file is even created.
        Files.write(dir.resolve("xao.content.1"), ByteBuffer.allocate(16).putInt(0x58414F32).putInt(9).array());

        RuntimeException refused = assertThrows(RuntimeException.class, () -> new UserContentStore(dir));
        assertInstanceOf(ChatDecodeException.class, refused.getCause());
        assertFalse(Files.exists(dir.resolve("xan.content")));
    }

    /** A record in the data file's layout: id, flags, three length-prefixed strings, context type. */
    private static byte[] record(ChatMember member) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(8).putInt(member.id()).putInt(member.flags()).array());
        for (String text : List.of(member.userName(), member.content(), member.context())) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
            out.writeBytes(bytes);
        }
        out.writeBytes(ByteBuffer.allocate(4).putInt(member.contextType()).array());
        return out.toByteArray();
    }

    @Test
    void migratesTheLegacyLayoutThenRebuildsFromTheNextSnapshot() throws Exception {
        byte[] first = record(ALICE_NOTE);
        // The legacy data file is the two records back to back, with no header.
        Files.write(dir.resolve("xan.content"), ByteBuffer.allocate(first.length + record(BOB_NOTE).length)
                .put(first).put(record(BOB_NOTE)).array());
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        index.writeBytes(ByteBuffer.allocate(4).putInt(2).array());
        // Each reference holds the member id in its high 32 bits and the byte offset in its low 32
        // bits. {1L << 32} is id 1 at offset 0, and the second is id 3 at offset first.length.
        long[][] references = {{1L << 32}, {(3L << 32) | first.length}};
        String[] keys = {"1:alice", "1:bob"};
        for (int key = 0; key < 2; key++) {
            byte[] name = keys[key].getBytes(StandardCharsets.UTF_8);
            // 16 bytes beyond the name: a 4-byte name length, a 4-byte count of 1 and an 8-byte
            // reference.
            index.writeBytes(ByteBuffer.allocate(16 + name.length).putInt(name.length).put(name).putInt(1).putLong(references[key][0]).array());
        }
        Files.write(dir.resolve("xao.content"), index.toByteArray());
        Files.write(dir.resolve("xap.content"), ByteBuffer.allocate(8).putLong(17).array());

        try (UserContentStore store = new UserContentStore(dir)) {
            // The legacy layout opens as version 0 with its records readable.
            assertEquals(0, store.getVersion());
            assertEquals(List.of(ALICE_NOTE), store.getUserContent("alice", 1));
            assertEquals(List.of(BOB_NOTE), store.getUserContent("bob", 1));
            store.applySnapshot(new ChatSnapshot(1, List.of(ALICE_GAME), List.of()));
        }
        try (UserContentStore store = new UserContentStore(dir)) {
            assertEquals(1, store.getVersion());
            assertEquals(List.of(), store.getUserContent("alice", 1));
            assertEquals(List.of(ALICE_GAME), store.getUserContent("alice", 2));
            // The next snapshot rebuilds the data into xan.content.1, which then holds only
            // ALICE_GAME's record in the same layout.
            assertArrayEquals(record(ALICE_GAME), Files.readAllBytes(dir.resolve("xan.content.1")));
        }
    }
}
