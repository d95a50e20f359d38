package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.update.crypto.CipherAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Tests for ChatEnvelopeCrypto: one chat text is encrypted once, its key is wrapped for each
 * X25519 recipient, and the result is signed with the sender's Ed25519 key.
 */
class ChatEnvelopeCryptoTest {
    private static final String TEXT = "Schachmatt — ♚ in zwei Zügen";
    /**
     * The tampering cases build contexts that differ from this one in exactly one field, so each
     * field is shown to be covered by the signature.
     */
    private final SignatureContext context = new SignatureContext(1_700_000_000_000L, 5, UUID.randomUUID());
    private final byte[][] sender = rawPair("Ed25519");
    private final byte[][][] recipients = {rawPair("X25519"), rawPair("X25519"), rawPair("X25519")};

    @AfterEach
    void restoreProvider() {
        // The provider is static state, so clearing it after each test keeps a provider set in one
        // test from reaching the others.
        ChatEnvelopeCrypto.setProvider(null);
    }

    /** {private, public} raw 32-byte keys. */
    private static byte[][] rawPair(String algorithm) {
        try {
            KeyPair pair = KeyPairGenerator.getInstance(algorithm).generateKeyPair();
            return new byte[][] {raw(pair.getPrivate().getEncoded()), raw(pair.getPublic().getEncoded())};
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Both the X.509 and PKCS#8 encodings of an Ed25519 or X25519 key end with the 32 raw key
     * bytes, so taking the tail drops the ASN.1 header.
     */
    private static byte[] raw(byte[] encoded) {
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    private EncryptedChatMessage encrypt(SessionCipher cipher, int[] ids, byte[]... publicKeys) throws Exception {
        return ChatEnvelopeCrypto.encryptChatMessage(TEXT, cipher, ChatEnvelopeCrypto.ED25519_SIGNER, sender[0], context, ids, publicKeys);
    }

    private String decrypt(SignatureContext signed, EncryptedChatMessage m, byte[] cipherText, byte[] nonce, byte[] signature,
                           byte[] envelope, byte[] privateKey) throws Exception {
        return ChatEnvelopeCrypto.verifyAndDecrypt(signed, cipherText, nonce, m.cipherAlgorithm(), sender[1],
                m.signingAlgorithm(), signature, envelope, privateKey);
    }

    /**
     * Flips the lowest bit of a copy so the original message stays usable for the other cases.
     */
    private static byte[] flip(byte[] bytes, int index) {
        byte[] copy = bytes.clone();
        copy[index] ^= 1;
        return copy;
    }

    @Test
    void encryptsForRecipientsInIdOrderAndEachDecrypts() throws Exception {
        EncryptedChatMessage message = encrypt(ChatEnvelopeCrypto.AES_GCM_CIPHER, new int[] {30, 10, 20},
                recipients[0][1], recipients[1][1], recipients[2][1]);

        // Ids come back sorted and the envelopes follow that order, so slot 0 is id 10 (second
        // key), slot 1 is id 20 (third key) and slot 2 is id 30 (first key), which gives keyOfSlot
        // {1, 2, 0}.
        assertArrayEquals(new int[] {10, 20, 30}, message.recipientUserIds());
        int[] keyOfSlot = {1, 2, 0};
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(ChatEnvelopeCrypto.ENVELOPE_LENGTH, message.encryptedKeyMappings()[slot].length);
            assertEquals(TEXT, decrypt(context, message, message.cipherText(), message.nonce(), message.signature(),
                    message.encryptedKeyMappings()[slot], recipients[keyOfSlot[slot]][0]));
        }

        // The shared cipher also round-trips on its own with a key and nonce it hands out.
        SessionCipher cipher = ChatEnvelopeCrypto.AES_GCM_CIPHER;
        byte[] key = cipher.getKey();
        byte[] nonce = cipher.getNonce();
        byte[] plain = TEXT.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(plain, cipher.decrypt(cipher.encrypt(plain, key, nonce), key, nonce));
    }

    @Test
    void tamperedSignedDataOrAnotherRecipientsKeyFails() throws Exception {
        EncryptedChatMessage m = encrypt(ChatEnvelopeCrypto.AES_GCM_CIPHER, new int[] {1, 2}, recipients[0][1], recipients[1][1]);
        byte[] envelope = m.encryptedKeyMappings()[0];
        byte[] key = recipients[0][0];
        // Differs from the context's uuid only by one in the low bits.
        UUID otherId = new UUID(context.uuid().getMostSignificantBits(), context.uuid().getLeastSignificantBits() + 1);

        // Each case changes one signed input: cipher text, nonce, signature, timestamp, flags or
        // uuid. Every one must fail as a SignatureException.
        for (Executable tampered : new Executable[] {
                () -> decrypt(context, m, flip(m.cipherText(), 0), m.nonce(), m.signature(), envelope, key),
                () -> decrypt(context, m, m.cipherText(), flip(m.nonce(), 0), m.signature(), envelope, key),
                () -> decrypt(context, m, m.cipherText(), m.nonce(), flip(m.signature(), 3), envelope, key),
                () -> decrypt(new SignatureContext(context.timestamp() + 1, context.flags(), context.uuid()), m, m.cipherText(), m.nonce(), m.signature(), envelope, key),
                () -> decrypt(new SignatureContext(context.timestamp(), context.flags() ^ 1, context.uuid()), m, m.cipherText(), m.nonce(), m.signature(), envelope, key),
                () -> decrypt(new SignatureContext(context.timestamp(), context.flags(), otherId), m, m.cipherText(), m.nonce(), m.signature(), envelope, key)}) {
            assertThrows(SignatureException.class, tampered);
        }
        // With a valid signature, another recipient's private key fails only when the envelope is
        // opened, as an AEAD tag mismatch.
        assertThrows(AEADBadTagException.class,
                () -> decrypt(context, m, m.cipherText(), m.nonce(), m.signature(), envelope, recipients[1][0]));
    }

    @Test
    void refusesBadInputsBeforeAnyKeyIsMade() throws Exception {
        // Counts message keys made, to show that every bad input below is refused before a key is
        // drawn.
        AtomicInteger keysMade = new AtomicInteger();
        SessionCipher counting = new AesGcmCipher() {
            @Override
            public byte[] getKey() {
                keysMade.incrementAndGet();
                return super.getKey();
            }
        };
        byte[] a = recipients[0][1];
        byte[] b = recipients[1][1];
        // In order: no ids, a duplicate id, id 0, a negative id, fewer keys than ids, a 31-byte
        // recipient key and a 33-byte signing key.
        assertThrows(IllegalArgumentException.class, () -> encrypt(counting, new int[0]));
        assertThrows(IllegalArgumentException.class, () -> encrypt(counting, new int[] {4, 4}, a, b));
        assertThrows(IllegalArgumentException.class, () -> encrypt(counting, new int[] {0}, a));
        assertThrows(IllegalArgumentException.class, () -> encrypt(counting, new int[] {-3}, a));
        assertThrows(IllegalArgumentException.class, () -> encrypt(counting, new int[] {1, 2}, a));
        assertThrows(InvalidKeyException.class, () -> encrypt(counting, new int[] {1}, new byte[31]));
        assertThrows(InvalidKeyException.class, () -> ChatEnvelopeCrypto.encryptChatMessage(TEXT, counting,
                ChatEnvelopeCrypto.ED25519_SIGNER, new byte[33], context, new int[] {1}, new byte[][] {a}));
        assertEquals(0, keysMade.get());

        EncryptedChatMessage m = encrypt(counting, new int[] {1}, a);
        // Setting byte 0 to 2 must be refused, and so must the same envelope cut to 127 bytes.
        byte[] wrongVersion = m.encryptedKeyMappings()[0].clone();
        wrongVersion[0] = 2;
        assertThrows(IllegalArgumentException.class, () -> decrypt(context, m, m.cipherText(), m.nonce(), m.signature(),
                Arrays.copyOf(wrongVersion, 127), recipients[0][0]));
        assertThrows(IllegalArgumentException.class, () -> decrypt(context, m, m.cipherText(), m.nonce(), m.signature(),
                wrongVersion, recipients[0][0]));
    }

    @Test
    void signatureEnvelopesAndKeyPairChecksStandAlone() throws Exception {
        EncryptedChatMessage m = encrypt(ChatEnvelopeCrypto.AES_GCM_CIPHER, new int[] {1}, recipients[0][1]);
        assertTrue(ChatEnvelopeCrypto.verifyChatSignature(context, m.cipherText(), m.nonce(), m.cipherAlgorithm(),
                sender[1], CipherAlgorithm.ED25519, m.signature()));
        // A different sender key gives false, but a cipher algorithm passed as the signing
        // algorithm throws.
        assertFalse(ChatEnvelopeCrypto.verifyChatSignature(context, m.cipherText(), m.nonce(), m.cipherAlgorithm(),
                rawPair("Ed25519")[1], CipherAlgorithm.ED25519, m.signature()));
        assertThrows(IllegalArgumentException.class, () -> ChatEnvelopeCrypto.verifyChatSignature(context, m.cipherText(),
                m.nonce(), m.cipherAlgorithm(), sender[1], CipherAlgorithm.AES_GCM, m.signature()));

        byte[] messageKey = ChatEnvelopeCrypto.AES_GCM_CIPHER.getKey();
        // Wrapping and unwrapping also work outside encryptChatMessage.
        byte[] envelope = ChatEnvelopeCrypto.wrapEnvelope(messageKey, recipients[2][1]);
        assertArrayEquals(messageKey, ChatEnvelopeCrypto.unwrapEnvelope(envelope, recipients[2][0]));

        assertTrue(ChatEnvelopeCrypto.matchesKeyPair(recipients[0][0], recipients[0][1]));
        assertFalse(ChatEnvelopeCrypto.matchesKeyPair(recipients[0][0], recipients[1][1]));
        // A public key of the wrong length gives false instead of throwing.
        assertFalse(ChatEnvelopeCrypto.matchesKeyPair(recipients[0][0], new byte[31]));
    }

    @Test
    void roundTripsThroughAConfiguredProvider() throws Exception {
        // A message made under SunEC decrypts under the default provider, so the bytes produced do
        // not depend on the provider.
        ChatEnvelopeCrypto.setProvider(Security.getProvider("SunEC"));
        EncryptedChatMessage m = encrypt(ChatEnvelopeCrypto.AES_GCM_CIPHER, new int[] {9}, recipients[0][1]);
        assertEquals(TEXT, decrypt(context, m, m.cipherText(), m.nonce(), m.signature(), m.encryptedKeyMappings()[0], recipients[0][0]));

        ChatEnvelopeCrypto.setProvider(null);
        assertEquals(TEXT, decrypt(context, m, m.cipherText(), m.nonce(), m.signature(), m.encryptedKeyMappings()[0], recipients[0][0]));
    }
}
