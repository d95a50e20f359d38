package app.update.crypto;

/**
 * The algorithms a chat message names; {@link #id()} is the byte signed into the message.
 */
public enum CipherAlgorithm {
    /**
     * These id bytes are signed into messages, so changing one alters what signatures cover.
     */
    AES_GCM((byte) 1),
    ED25519((byte) 2);

    private final byte id;

    CipherAlgorithm(byte id) {
        this.id = id;
    }

    public byte id() {
        return id;
    }
}
