package app;

import app.update.crypto.CipherAlgorithm;

/**
 * What encryptChatMessage returns: the body and its nonce, the signature, and one envelope per
 * recipient, in ascending recipient id order.
 */
public record EncryptedChatMessage(
        byte[] cipherText,
        byte[] nonce,
        CipherAlgorithm cipherAlgorithm,
        byte[] signature,
        CipherAlgorithm signingAlgorithm,
        int[] recipientUserIds,
        byte[][] encryptedKeyMappings) {
}
