package app;

import app.update.ApplicationUpdate;
import app.update.ChatMember;
import app.update.ChatSnapshot;
import app.update.UpdateOutcome;

import CommonLibrary.Version;
import CommonLibrary.VersionRange;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Uses the library as a caller would: a user-content store, an encrypted chat message and an
 * application update, printing what comes back.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Each run gets a fresh directory, so no store or app files from an earlier run are read.
        Path work = Files.createTempDirectory("example");
        storeContent(work.resolve("content"));
        encryptChat();
        applyUpdate(work.resolve("app"));
    }

    private static void storeContent(Path directory) {
        // The second store opens the same directory only after this one has been closed by the try
        // block.
        try (UserContentStore store = new UserContentStore(directory)) {
            store.applySnapshot(new ChatSnapshot(1, List.of(
                    new ChatMember(1, "alice", "Hello from Alice", "alice", 0, 0),
                    new ChatMember(2, "bob", "Hello from Bob", "bob", 0, 0)), List.of()));
        }
        try (UserContentStore store = new UserContentStore(directory)) {
            System.out.println("store version " + store.getVersion());
            store.forEachUserName(0, user -> System.out.println(user + ": " + store.getUserContent(user, 0)));
        }
    }

    private static void encryptChat() throws Exception {
        // The sender signs with an Ed25519 key, and each recipient has an X25519 key pair.
        KeyPair sender = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair first = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        KeyPair second = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        SignatureContext context = new SignatureContext(System.currentTimeMillis(), 0, UUID.randomUUID());
        // Recipient ids and public keys pair up by position: 7 gets the first key and 3 gets the
        // second.
        EncryptedChatMessage message = ChatEnvelopeCrypto.encryptChatMessage("Good game!",
                ChatEnvelopeCrypto.AES_GCM_CIPHER, ChatEnvelopeCrypto.ED25519_SIGNER, raw(sender.getPrivate().getEncoded()),
                context, new int[] {7, 3}, new byte[][] {raw(first.getPublic().getEncoded()), raw(second.getPublic().getEncoded())});
        // Prints [3, 7], because recipients come back in ascending id order.
        System.out.println("chat recipients " + Arrays.toString(message.recipientUserIds()));
        // Recipient 7 was given first but comes second, in ascending id order.
        String plaintext = ChatEnvelopeCrypto.verifyAndDecrypt(context, message.cipherText(), message.nonce(),
                message.cipherAlgorithm(), raw(sender.getPublic().getEncoded()), message.signingAlgorithm(),
                message.signature(), message.encryptedKeyMappings()[1], raw(first.getPrivate().getEncoded()));
        System.out.println("recipient 7 reads: " + plaintext);
    }

    private static void applyUpdate(Path appDir) throws Exception {
        Path installed = appDir.resolve("1.0.0");
        Path downloaded = appDir.resolve("download").resolve("1.1.0");
        writeFiles(installed, Map.of("ProgramUpdater.jar", "updater 1", "readme.txt", "Board games, release one", "settings", "theme=dark"));
        writeFiles(downloaded, Map.of("ProgramUpdater.jar", "updater 2", "readme.txt", "Board games, release two",
                "settings", "theme=light", "notes.txt", "New in 1.1.0"));
        KeyPair release = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Version from = new Version(1, 0, 0);
        ApplicationUpdate update = ApplicationUpdate.create(installed, downloaded, 2, new VersionRange(from, new Version(1, 1, 0)));
        // The 42 signed here must match the 42 passed to checkUpdate below, along with the
        // matching public key.
        update.sign(42, release.getPrivate());
        ByteBuf wire = Unpooled.buffer();
        update.write(wire);
        // The update is checked and applied from the copy read back off the buffer, not from the
        // original.
        ApplicationUpdate received = new ApplicationUpdate();
        received.read(wire);
        System.out.print("update actions:\r\n" + received);
        // An empty result from checkUpdate is printed as ok.
        System.out.println("check: " + received.checkUpdate(42, from, release.getPublic()).orElse("ok"));
        UpdateOutcome outcome = received.applyUpdate(installed, appDir.resolve("1.1.0"), System.out::println);
        // ProgramUpdater.jar is read from the installed directory, not from the new version
        // directory.
        System.out.println("failed path: " + outcome.failedPath().map(Path::toString).orElse("none")
                + ", ProgramUpdater installed: " + Files.readString(installed.resolve("ProgramUpdater.jar")));
        for (String name : List.of("readme.txt", "settings", "notes.txt")) {
            System.out.println("1.1.0/" + name + ": " + Files.readString(appDir.resolve("1.1.0").resolve(name)));
        }
    }

    /** Writes the files and a MetaData/program.hashes that lists each file's hash. */
    private static void writeFiles(Path dir, Map<String, String> files) throws Exception {
        // Each line is name=hash, using String.hashCode of the file's text. Map.of gives no fixed
        // entry order, so the line order can vary.
        StringBuilder hashes = new StringBuilder();
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(file.getKey()), file.getValue());
            hashes.append(file.getKey()).append('=').append(file.getValue().hashCode()).append('\n');
        }
        Files.createDirectories(dir.resolve("MetaData"));
        Files.writeString(dir.resolve("MetaData").resolve("program.hashes"), hashes, StandardCharsets.UTF_8);
    }

    /** The raw 32-byte key at the end of a key's standard encoding. */
    private static byte[] raw(byte[] encoded) {
        // For a 44-byte X.509 X25519 or Ed25519 public key, this keeps bytes 12 to 43.
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }
}
