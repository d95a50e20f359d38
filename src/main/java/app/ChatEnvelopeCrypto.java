package app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.update.crypto.CipherAlgorithm;

/**
 * Envelope encryption for chat messages — no compile-time library dependency.
 *
 * <p>The {@code envelope} field is exactly {@value #ENVELOPE_LENGTH} bytes:
 * <pre>
 *   offset  0     :  1 byte  version (1)
 *   offset  1     : 32 bytes ephemeral X25519 public key
 *   offset  33    : 32 bytes encrypted message-key
 *   offset  65    : 63 bytes zero padding
 * </pre>
 */
public class ChatEnvelopeCrypto {

    /**
     * Every envelope has exactly this length; openEnvelope rejects any other size.
     */
    public static final int ENVELOPE_LENGTH = 128;

    /**
     * Written into the signed data. Changing it makes every existing signature fail verification.
     */
    private static final byte SCHEME_VERSION = 0x01;
    /**
     * Stored in envelope byte 0. openEnvelope rejects any envelope whose first byte differs.
     */
    public static final byte ENVELOPE_VERSION = 1;
    /**
     * Domain label placed first in the signed data, so these signatures cannot be reused in
     * another context that signs the same fields.
     */
    private static final byte[] SIGNATURE_DOMAIN =
            "ApplicationAssistance.ChatMessageSignature".getBytes(StandardCharsets.US_ASCII);
    /**
     * Shared source of ephemeral keys, sentinels, message keys and nonces.
     */
    static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Optional JCA {@link Provider} used for every {@code KeyFactory}, {@code KeyAgreement} and
     * {@code Signature} lookup. When {@code null}, the default provider list is used, and X25519 runs
     * through Bouncy Castle's raw routines whenever they are on the class path.
     */
    private static volatile Provider provider;

    /** See {@link #provider}. Pass {@code null} to revert to default-provider resolution. */
    public static void setProvider(Provider newProvider) {
        // Read once per lookup. A non-null provider also turns off the direct Bouncy Castle X25519
        // route.
        provider = newProvider;
    }

    // Each factory is resolved against the configured provider when one is set, otherwise against the
    // default provider list; if the first algorithm name is unknown, the fallback name is tried.
    private static KeyFactory getKeyFactory(String algorithm, String fallback) throws NoSuchAlgorithmException {
        // Local copy, so both attempts use one provider even if setProvider runs at the same time.
        Provider provider = ChatEnvelopeCrypto.provider;
        try {
            return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
        } catch (NoSuchAlgorithmException unknown) {
            // Reached only when the first name is unknown to the chosen provider. An unknown
            // fallback propagates.
            return provider == null ? KeyFactory.getInstance(fallback) : KeyFactory.getInstance(fallback, provider);
        }
    }

    private static KeyAgreement getKeyAgreement(String algorithm, String fallback) throws NoSuchAlgorithmException {
        Provider provider = ChatEnvelopeCrypto.provider;
        try {
            return provider == null ? KeyAgreement.getInstance(algorithm) : KeyAgreement.getInstance(algorithm, provider);
        } catch (NoSuchAlgorithmException unknown) {
            return provider == null ? KeyAgreement.getInstance(fallback) : KeyAgreement.getInstance(fallback, provider);
        }
    }

    private static Signature getSignature(String algorithm, String fallback) throws NoSuchAlgorithmException {
        Provider provider = ChatEnvelopeCrypto.provider;
        try {
            return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        } catch (NoSuchAlgorithmException unknown) {
            return provider == null ? Signature.getInstance(fallback) : Signature.getInstance(fallback, provider);
        }
    }

    // ── Registries ────────────────────────────────────────────────────────────────

    /** The symmetric cipher used for body encryption/decryption. */
    public static final SessionCipher AES_GCM_CIPHER = new AesGcmCipher();

    public static final MessageSigner ED25519_SIGNER = new Ed25519Signer();

    /**
     * Returns the {@link SessionCipher} registered for {@code algorithm},
     * or throws {@link IllegalArgumentException} if none is registered.
     */
    public static SessionCipher symmetricCipherFor(CipherAlgorithm algorithm) {
        // AES_GCM is the only registered cipher. Any other value, including null, throws.
        if (CipherAlgorithm.AES_GCM.equals(algorithm)) return AES_GCM_CIPHER;
        throw new IllegalArgumentException("No SymmetricCipher registered for: " + algorithm);
    }

    /**
     * Returns the {@link MessageSigner} registered for {@code algorithm},
     * or throws {@link IllegalArgumentException} if none is registered.
     */
    public static MessageSigner signerFor(CipherAlgorithm algorithm) {
        // ED25519 is the only registered signer; anything else, including null, throws.
        if (CipherAlgorithm.ED25519.equals(algorithm)) return ED25519_SIGNER;
        throw new IllegalArgumentException("No Signer registered for: " + algorithm);
    }

    /**
     * Encrypts a chat message for one or more recipients.
     *
     * <p>The caller supplies the chat cipher.  Its {@link SessionCipher#getKey()}
     * is treated as the per-message body-encryption key and wrapped separately
     * for every recipient.  Its {@link SessionCipher#getNonce()} is the body nonce.
     * The symmetric algorithm used for body encryption is taken from
     * {@link SessionCipher#getPeerInfo()}, which also defines how the recipient
     * can decrypt the body.
     *
     * <h3>Signature</h3>
     * <p>The signer signs a length-prefixed binary representation of:
     * <pre>
     *   domain-label ║ u8:scheme-version ║ i64:timestamp ║ i32:flags ║ UUID ║
     *   u8:cipher-algorithm-id ║ i32:nonce-length ║ nonce ║
     *   i32:cipher-text-length ║ cipher-text
     * </pre>
     * where {@code domain-label} is {@code ApplicationAssistance.ChatMessageSignature}.
     *
     * <h3>Per-recipient envelope (128 bytes)</h3>
     * <pre>
     *   [1 byte version (1)]
     *   [32 bytes ephemeral X25519 public key]
     *   [32 bytes encryptedMessageKey = messageKey XOR HKDF(sharedSecret, "chat-message-key")]
     *   [63 bytes zero padding]
     * </pre>
     * <p>HKDF info string is {@code "chat-message-key"} followed by byte 0x01.
     *
     * <h3>Parallel arrays</h3>
     * {@code recipientUserIds[i]} and {@code recipientEncryptionPublicKeys[i]} belong to the same
     * recipient.  Their ids must be positive and distinct. The returned message lists the recipients
     * in ascending id order, independent of the caller's input order.
     *
     * @param plaintext                                UTF-8 plaintext message
     * @param cipher                                   chat cipher providing {@link SessionCipher#getKey()},
     * {@link SessionCipher#getNonce()}, and the peer-visible algorithm
     * @param signer                                   signer producing the message signature
     * @param senderSigningPrivateKey                  Ed25519 private key (32 bytes)
     * @param signatureContext signed chat metadata
     * @param recipientUserIds                         persisted user ids, one per recipient
     * @param recipientEncryptionPublicKeys            X25519 public keys (32 bytes each), index-parallel to
     * {@code recipientUserIds}
     * @return all encryption artefacts as an {@link EncryptedChatMessage}
     */
    public static EncryptedChatMessage encryptChatMessage(
            String plaintext,
            SessionCipher cipher,
            MessageSigner signer,
            byte[] senderSigningPrivateKey,
            SignatureContext signatureContext,
            int[] recipientUserIds,
            byte[][] recipientEncryptionPublicKeys)
            throws IllegalAccessException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Objects.requireNonNull(plaintext, "plaintext");
        Objects.requireNonNull(cipher, "cipher");
        Objects.requireNonNull(signer, "signer");
        Objects.requireNonNull(senderSigningPrivateKey, "senderSigningPrivateKey");
        Objects.requireNonNull(signatureContext, "signatureContext");
        Objects.requireNonNull(recipientUserIds, "recipientUserIds");
        Objects.requireNonNull(recipientEncryptionPublicKeys, "recipientEncryptionPublicKeys");

        // Check every argument before any key material is produced, so a bad call never creates or
        // wraps a key.
        if (senderSigningPrivateKey.length != 32) {
            throw new InvalidKeyException("Ed25519 private key must be exactly 32 bytes");
        }
        if (recipientUserIds.length != recipientEncryptionPublicKeys.length) {
            throw new IllegalArgumentException("recipientUserIds and recipientEncryptionPublicKeys must have equal length");
        }
        if (recipientUserIds.length == 0) {
            throw new IllegalArgumentException("At least one chat recipient is required");
        }
        // Boxed set used only to detect repeated ids. Sized to the recipient count, so it never
        // needs to resize.
        HashSet<Integer> seenUserIds = new HashSet<>(recipientUserIds.length);
        for (int index = 0; index < recipientUserIds.length; ++index) {
            int recipientUserId = recipientUserIds[index];
            // Zero, negative and repeated ids are all rejected. The first failing index stops the
            // loop.
            if (recipientUserId <= 0 || !seenUserIds.add(recipientUserId)) {
                throw new IllegalArgumentException("Recipient user ids must be positive and distinct");
            }
            byte[] publicKey = recipientEncryptionPublicKeys[index];
            // A null entry is reported as a wrong-length key, not as a NullPointerException.
            if (publicKey == null || publicKey.length != 32) {
                throw new InvalidKeyException("X25519 public keys must be exactly 32 bytes");
            }
        }

        // ── 1. Body encryption with the caller-managed chat cipher ───────────────────────
        byte[] messageKey = Objects.requireNonNull(cipher.getKey(), "cipher message key");
        // Everything after key creation runs inside try, so the finally block always wipes the
        // message key, even when a later step throws.
        try {
            // Checked after fetching, because getKey comes from the caller and can return any
            // length. sealEnvelope XORs exactly 32 bytes.
            if (messageKey.length != 32) {
                throw new InvalidKeyException("Chat cipher must generate a 32-byte message key");
            }

            byte[] nonce = Objects.requireNonNull(cipher.getNonce(), "cipher nonce");
            byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
            // With AesGcmCipher this runs GCM in ENCRYPT_MODE.
            byte[] cipherText = cipher.encrypt(plaintextBytes, messageKey, nonce);

            // Parallel arrays are sorted together, preserving the recipient pairing while making
            // the emitted mapping order deterministic and independent of caller input order.
            int[] orderedUserIds = recipientUserIds.clone();
            byte[][] orderedRecipientKeys = recipientEncryptionPublicKeys.clone();
            // Example: ids {7, 3} with keys {A, B} become {3, 7} with {B, A}.
            sortRecipients(orderedUserIds, orderedRecipientKeys);

            // ── 2. Build encrypted envelope per recipient ─────────────────────────────
            byte[][] encryptedKeyMappings = new byte[orderedUserIds.length][];
            for (int i = 0; i < orderedUserIds.length; i++) {
                // Each recipient gets its own fresh ephemeral key, so no two envelopes share a
                // mask.
                encryptedKeyMappings[i] = sealEnvelope(orderedRecipientKeys[i], messageKey);
            }

            // ── 3. Sign with the requested signatureContext ──────────────────────────────────────
            CipherAlgorithm cipherAlgorithm = cipher.getPeerInfo();
            byte[] signedPayload = buildSignedData(signatureContext, cipherAlgorithm, nonce, cipherText);
            // Signs the ciphertext, not the plaintext, so a signature can be checked without any
            // recipient key.
            byte[] signature = signer.sign(signedPayload, senderSigningPrivateKey);
            CipherAlgorithm signingAlgorithm = signer.algorithm();

            return new EncryptedChatMessage(
                    cipherText,
                    nonce,
                    cipherAlgorithm,
                    signature,
                    signingAlgorithm,
                    orderedUserIds,
                    encryptedKeyMappings);
        } finally {
            // Clears the array returned by getKey. The returned message never contains the plain
            // key.
            Arrays.fill(messageKey, (byte) 0);
        }
    }

    /**
     * Decrypts one recipient's envelope and then decrypts the message body
     * using the recovered {@code messageKey}.
     *
     * <h3>How it works</h3>
     * <pre>
     *   1. Parse the 128-byte envelope.
     *   2. sharedSecret  = X25519(recipientPrivKey, ephemeralPubKey)
     *   3. maskKey       = HKDF-SHA256(sharedSecret, "chat-message-key" ++ 0x01, len=32)
     *   4. messageKey    = encryptedMessageKey XOR maskKey
     *   5. Decrypt cipherTextBytes
     *   </pre>
     *
     * @param cipherText the encrypted body after signature verification
     * @param nonce      cipher body nonce from storage
     * @param cipherAlgorithm symmetric body-encryption algorithm
     * @param envelope the recipient's 128-byte envelope
     * @param recipientEncryptionPrivateKey the recipient's X25519 private key (32 bytes)
     * @return the plaintext message as a UTF-8 String
     * @throws IllegalArgumentException if the envelope length or version is wrong
     */
    private static String decryptChatMessage(
            byte[] cipherText,
            byte[] nonce,
            CipherAlgorithm cipherAlgorithm,
            byte[] envelope,
            byte[] recipientEncryptionPrivateKey)
            throws IllegalAccessException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Throws IllegalArgumentException for a wrong length or version before any key agreement
        // runs.
        byte[] messageKey = openEnvelope(envelope, recipientEncryptionPrivateKey);
        try {
            // With AesGcmCipher this runs GCM in DECRYPT_MODE and fails on a tag mismatch.
            byte[] plainBytes = symmetricCipherFor(cipherAlgorithm).decrypt(cipherText, messageKey, nonce);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } finally {
            // The recovered key never leaves this method.
            Arrays.fill(messageKey, (byte) 0);
        }
    }

    /**
     * Verifies a chat message signature, decrypts one recipient's envelope,
     * and returns the plaintext.
     *
     * <p>Performs the complete decryption path in a single call:
     * ① {@link #verifyChatSignature}
     * ② {@link #decryptChatMessage}
     *
     * @param signatureContext                         signed chat metadata
     * @param cipherText                               encrypted body bytes
     * @param nonce                                    body nonce from storage
     * @param cipherAlgorithm                          symmetric body-encryption algorithm
     * @param senderSigningPublicKey                   sender's signing public key
     * @param signingAlgorithm                         signature algorithm
     * @param signature                                signature from storage
     * @param envelope                                 the recipient's 128-byte envelope
     * @param recipientEncryptionPrivateKey            recipient's X25519 private key (32 bytes)
     * @return plaintext message
     * @throws SignatureException   if signature verification fails
     */
    public static String verifyAndDecrypt(
            SignatureContext signatureContext,
            byte[] cipherText,
            byte[] nonce,
            CipherAlgorithm cipherAlgorithm,
            byte[] senderSigningPublicKey,
            CipherAlgorithm signingAlgorithm,
            byte[] signature,
            byte[] envelope,
            byte[] recipientEncryptionPrivateKey)
            throws IllegalAccessException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Verification runs first, so unsigned or tampered data is never passed to the key
        // agreement or the body cipher.
        if (!verifyChatSignature(
                signatureContext,
                cipherText,
                nonce,
                cipherAlgorithm,
                senderSigningPublicKey,
                signingAlgorithm,
                signature)) throw new SignatureException("Chat message signature verification failed");
        return decryptChatMessage(cipherText, nonce, cipherAlgorithm, envelope, recipientEncryptionPrivateKey);
    }

    /**
     * Verifies only the chat message signature over the stored public data and metadata.
     *
     * <p>The signer is resolved from {@code signingAlgorithm}. The sender public key is always
     * supplied by the caller.
     */
    public static boolean verifyChatSignature(
            SignatureContext signatureContext,
            byte[] cipherText,
            byte[] nonce,
            CipherAlgorithm cipherAlgorithm,
            byte[] senderSigningPublicKey,
            CipherAlgorithm signingAlgorithm,
            byte[] signature)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {

        // The sender public key and the signature are not checked here; what happens when they are
        // null depends on the signer.
        Objects.requireNonNull(signatureContext, "signatureContext");
        Objects.requireNonNull(cipherText, "cipherTextBytes");
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(cipherAlgorithm, "cipherAlgorithm");
        Objects.requireNonNull(signingAlgorithm, "signingAlgorithm");

        byte[] signedPayload = buildSignedData(signatureContext, cipherAlgorithm, nonce, cipherText);
        // An unknown signingAlgorithm throws IllegalArgumentException instead of returning false.
        return signerFor(signingAlgorithm).verify(signedPayload, senderSigningPublicKey, signature);
    }

    /**
     * Builds the exact byte sequence that the sender signs.
     *
     * <p>Prefixing nonce and cipher-text lengths makes variable-length values unambiguous.
     */
    private static byte[] buildSignedData(
            SignatureContext signatureContext,
            CipherAlgorithm cipherAlgorithm,
            byte[] nonce,
            byte[] cipherText) {

        // Signature input: domain label, v1 scheme byte, timestamp, flags, UUID, algorithm id, then body bytes.
        ByteBuffer buffer = ByteBuffer.allocate(SIGNATURE_DOMAIN.length
                + 1
                + Long.BYTES
                + Integer.BYTES
                + 2 * Long.BYTES
                + 1
                + Integer.BYTES + nonce.length
                + Integer.BYTES + cipherText.length);

        // Field order here must match the capacity sum above and the order on the sending side, or
        // signatures stop matching.
        long timestamp = signatureContext.timestamp();
        int flags = signatureContext.flags();
        UUID uuid = signatureContext.uuid();
        long uuidMost = uuid.getMostSignificantBits();
        long uuidLeast = uuid.getLeastSignificantBits();

        // One byte per algorithm; the value comes from CipherAlgorithm.id().
        byte cipherAlgorithmId = cipherAlgorithm.id();

        buffer.put(SIGNATURE_DOMAIN);
        buffer.put(SCHEME_VERSION);
        buffer.putLong(timestamp);
        buffer.putInt(flags);
        buffer.putLong(uuidMost);
        buffer.putLong(uuidLeast);
        buffer.put(cipherAlgorithmId);
        // Lengths precede the variable fields, so bytes cannot move between the nonce and the
        // ciphertext without changing the signed data.
        buffer.putInt(nonce.length);
        buffer.put(nonce);
        buffer.putInt(cipherText.length);
        buffer.put(cipherText);
        // The capacity is exact, so the backing array holds only written bytes. Example: a 12-byte
        // nonce and 20-byte ciphertext give label + 1 + 8 + 4 + 16 + 1 + 4 + 12 + 4 + 20 bytes.
        return buffer.array();
    }

    /**
     * Recovers the 32-byte symmetric message key from one envelope.
     */
    public static byte[] unwrapEnvelope(
            byte[] envelope,
            byte[] recipientEncryptionPrivateKey)
            throws IllegalAccessException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Public entry point that applies the same length and version checks as decryption.
        return openEnvelope(envelope, recipientEncryptionPrivateKey);
    }

    /**
     * Encrypts a message key for one recipient's X25519 public key.
     */
    public static byte[] wrapEnvelope(
            byte[] messageKey,
            byte[] recipientPublicKey)
            throws IllegalAccessException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Note the argument order: this method takes the key first, sealEnvelope takes the public
        // key first.
        return sealEnvelope(recipientPublicKey, messageKey);
    }

    /**
     * Proves that two 32-byte X25519 keys can wrap and unwrap the same message key.
     *
     * <p>This does not depend on any wire value from another device. A random key is generated
     * only for the local check and is cleared before the method returns.
     */
    public static boolean matchesKeyPair(byte[] privateKey, byte[] publicKey) {
        // Wrong or missing lengths return false without throwing.
        if (privateKey == null || privateKey.length != 32 || publicKey == null || publicKey.length != 32) {
            return false;
        }
        byte[] sentinel = new byte[32];
        secureRandom.nextBytes(sentinel);
        byte[] opened = null;
        try {
            // A round trip through seal and open. It only succeeds when the public key is the one
            // belonging to the private key.
            opened = openEnvelope(sealEnvelope(publicKey, sentinel), privateKey);
            // Constant-time comparison, so the time taken does not show how many bytes matched.
            return MessageDigest.isEqual(sentinel, opened);
        } catch (Exception invalidKeyPair) {
            return false;
        } finally {
            Arrays.fill(sentinel, (byte) 0);
            if (opened != null) {
                Arrays.fill(opened, (byte) 0);
            }
        }
    }

    /**
     * Builds one 128-byte envelope. messageKey must be at least 32 bytes; only the first 32 are
     * used.
     */
    private static byte[] sealEnvelope(byte[] recipientPublicKey, byte[] messageKey)
            throws IllegalAccessException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] ephemeralPrivate = new byte[32];
        // A fresh ephemeral private key for each envelope. It is wiped in the finally block, so it
        // can never be recovered.
        secureRandom.nextBytes(ephemeralPrivate);
        byte[] sharedSecret = null;
        byte[] keyMask = null;
        try {
            byte[] ephemeralPublic = x25519PublicKey(ephemeralPrivate);
            // Fails on a recipient key that produces an all-zero secret, so such a key cannot make
            // the mask predictable.
            sharedSecret = x25519SharedSecret(ephemeralPrivate, recipientPublicKey);
            keyMask = deriveKey(sharedSecret, "chat-message-key");
            byte[] encryptedMessageKey = new byte[32];
            for (int i = 0; i < 32; ++i) {
                // XOR with a 32-byte mask derived for this envelope only. The mask is never
                // reused, because the ephemeral key is new each time.
                encryptedMessageKey[i] = (byte) (messageKey[i] ^ keyMask[i]);
            }

            // New arrays start at zero, so bytes 65 to 127 are the zero padding without an
            // explicit fill.
            byte[] envelope = new byte[ENVELOPE_LENGTH]; // 128 bytes
            envelope[0] = ENVELOPE_VERSION;
            System.arraycopy(ephemeralPublic, 0, envelope, 1, 32);
            System.arraycopy(encryptedMessageKey, 0, envelope, 33, 32);
            // bytes 65..127 remain 0
            return envelope;
        } finally {
            // The ephemeral private key, shared secret and mask are wiped on both success and
            // failure.
            Arrays.fill(ephemeralPrivate, (byte) 0);
            if (sharedSecret != null) {
                Arrays.fill(sharedSecret, (byte) 0);
            }
            if (keyMask != null) {
                Arrays.fill(keyMask, (byte) 0);
            }
        }
    }

    private static byte[] openEnvelope(byte[] envelope, byte[] recipientEncryptionPrivateKey)
            throws IllegalAccessException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The length and version are checked before any copying, so a short input cannot cause an
        // index error.
        if (envelope == null || envelope.length != ENVELOPE_LENGTH) {
            throw new IllegalArgumentException(
                    "Envelope must be exactly " + ENVELOPE_LENGTH
                            + " bytes (length=" + (envelope == null ? "null" : envelope.length) + ")");
        }
        if (envelope[0] != ENVELOPE_VERSION) {
            throw new IllegalArgumentException("Unknown envelope version: " + envelope[0]);
        }

        // Bytes 1 to 32 hold the ephemeral public key and bytes 33 to 64 the masked key. The
        // padding is not checked.
        byte[] ephemeralPublic = Arrays.copyOfRange(envelope, 1, 33);
        byte[] encryptedMessageKey = Arrays.copyOfRange(envelope, 33, 65);
        byte[] sharedSecret = null;
        byte[] keyMask = null;
        try {
            sharedSecret = x25519SharedSecret(recipientEncryptionPrivateKey, ephemeralPublic);
            keyMask = deriveKey(sharedSecret, "chat-message-key");

            byte[] messageKey = new byte[32];
            for (int i = 0; i < 32; ++i) {
                // XOR undoes the mask applied in sealEnvelope, since both sides derive the same
                // mask.
                messageKey[i] = (byte) (encryptedMessageKey[i] ^ keyMask[i]);
            }
            // The caller owns the returned key and must wipe it.
            return messageKey;
        } finally {
            if (sharedSecret != null) {
                Arrays.fill(sharedSecret, (byte) 0);
            }
            if (keyMask != null) {
                Arrays.fill(keyMask, (byte) 0);
            }
        }
    }

    /**
     * Insertion sort that moves ids and keys together. Ids are distinct, so the result is unique.
     * It takes quadratic time in the recipient count.
     */
    private static void sortRecipients(int[] orderedUserIds, Object[] orderedPublicKeys) {
        for (int i = 1; i < orderedUserIds.length; ++i) {
            int k = orderedUserIds[i];
            Object v = orderedPublicKeys[i];
            int j = i - 1;
            while (j >= 0 && orderedUserIds[j] > k) {
                orderedUserIds[j + 1] = orderedUserIds[j];
                orderedPublicKeys[j + 1] = orderedPublicKeys[j];
                --j;
            }
            orderedUserIds[j + 1] = k;
            orderedPublicKeys[j + 1] = v;
        }
    }

    // ── Key conversion helpers ──────────────────────────────────────────────────────

    /**
     * Converts a raw 32-byte Ed25519 seed to a JCA {@link PrivateKey}.
     */
    private static PrivateKey toEd25519PrivateKey(byte[] rawKey)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Only raw 32-byte seeds are accepted; the seed is wrapped in the fixed header below.
        if (rawKey == null || rawKey.length != 32) {
            throw new InvalidKeyException("Ed25519 private key must be exactly 32 bytes");
        }
        // PKCS#8 description for Ed25519 (RFC 8410)
        byte[] pkcs8 = new byte[16 + 32];
        byte[] header = {0x30, 0x2E, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70,
            0x04, 0x22, 0x04, 0x20};
        System.arraycopy(header, 0, pkcs8, 0, 16);
        System.arraycopy(rawKey, 0, pkcs8, 16, 32);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8);
        // The second name is tried only for providers that do not know the first one.
        return getKeyFactory("Ed25519", "EdDSA").generatePrivate(spec);
    }

    /**
     * Converts a raw 32-byte Ed25519 public key to a JCA {@link PublicKey}.
     */
    private static PublicKey toEd25519PublicKey(byte[] rawKey)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (rawKey == null || rawKey.length != 32) {
            throw new InvalidKeyException("Ed25519 public key must be exactly 32 bytes");
        }
        // X.509 SubjectPublicKeyInfo for Ed25519 (RFC 8410)
        byte[] x509 = new byte[12 + 32];
        byte[] prefix = {0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00};
        System.arraycopy(prefix, 0, x509, 0, prefix.length);
        System.arraycopy(rawKey, 0, x509, prefix.length, rawKey.length);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(x509);
        return getKeyFactory("Ed25519", "EdDSA").generatePublic(spec);
    }

    /**
     * Signs and verifies with raw 32-byte Ed25519 keys through the configured provider.
     */
    private static final class Ed25519Signer implements MessageSigner {
        @Override
        public byte[] sign(byte[] input, byte[] signingKey)
                throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
            Signature signer = getSignature("Ed25519", "EdDSA");
            signer.initSign(toEd25519PrivateKey(signingKey));
            signer.update(input);
            return signer.sign();
        }

        @Override
        public boolean verify(byte[] input, byte[] publicKey, byte[] signature)
                throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
            Signature verifier = getSignature("Ed25519", "EdDSA");
            verifier.initVerify(toEd25519PublicKey(publicKey));
            verifier.update(input);
            return verifier.verify(signature);
        }

        @Override
        public CipherAlgorithm algorithm() {
            return CipherAlgorithm.ED25519;
        }
    }

    // ── X25519 prefix byte arrays ──────────────────────────────────────────────────

    private static final byte[] X25519_PUBLIC_PREFIX = {0x30, 0x2A, 0x30, 0x05, 0x06, 0x03,
        0x2B, 0x65, 0x6E, 0x03, 0x21, 0x00};

    private static final byte[] X25519_PRIVATE_PREFIX = {0x30, 0x2E, 0x02, 0x01, 0x00,
        0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x6E, 0x04, 0x22, 0x04, 0x20};

    // ── X25519 compute helpers ──────────────────────────────────────────────────────

    // Bouncy Castle's low-level X25519 scalar multiplication, bound reflectively so there is no
    // compile-time dependency on it; null when the class is not available.
    private static final Method scalarMultMethod = findScalarMult();
    private static final Method scalarMultBaseMethod = findScalarMultBase();

    private static Method findScalarMult() {
        try {
            Class<?> x25519 = Class.forName("org.bouncycastle.math.ec.rfc7748.X25519");
            return x25519.getMethod("scalarMult", byte[].class, int.class, byte[].class, int.class, byte[].class, int.class);
        } catch (Throwable absent) {
            return null;
        }
    }

    private static Method findScalarMultBase() {
        try {
            Class<?> x25519 = Class.forName("org.bouncycastle.math.ec.rfc7748.X25519");
            return x25519.getMethod("scalarMultBase", byte[].class, int.class, byte[].class, int.class);
        } catch (Throwable absent) {
            return null;
        }
    }

    /**
     * Computes an X25519 shared secret from a 32-byte private key and 32-byte public key.
     *
     * <p>When no {@link #provider} is set and Bouncy Castle is available, it calls
     * {@code X25519.scalarMult} directly; otherwise it uses the JCA {@code KeyAgreement}.
     * An all-zero shared secret is rejected.
     */
    private static byte[] x25519SharedSecret(byte[] privateKeyRaw, byte[] publicKeyRaw)
            throws IllegalAccessException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Both keys are length-checked before either route runs.
        requireKeyLength(privateKeyRaw, "private");
        requireKeyLength(publicKeyRaw, "public");
        byte[] sharedSecret;
        // The direct route is used only when no provider is set, so a configured provider is
        // always used for X25519.
        if (provider == null && scalarMultMethod != null) {
            sharedSecret = new byte[32];
            scalarMultMethod.invoke(null, privateKeyRaw, 0, publicKeyRaw, 0, sharedSecret, 0);
        } else {
            KeyAgreement agreement = getKeyAgreement("X25519", "XDH");
            agreement.init(toX25519PrivateKey(privateKeyRaw));
            PublicKey peerPublicKey = toX25519PublicKey(publicKeyRaw);
            try {
                agreement.doPhase(peerPublicKey, true);
                sharedSecret = agreement.generateSecret();
            } catch (IllegalStateException rejected) {
                throw new InvalidKeyException("X25519 agreement rejected the peer public key", rejected);
            }
        }

        // OR over all bytes, without stopping early, so the check takes the same time for any
        // secret.
        int accumulator = 0;
        for (byte value : sharedSecret) {
            accumulator |= value;
        }
        if (accumulator == 0) {
            // The rejected secret is wiped before the exception is thrown.
            Arrays.fill(sharedSecret, (byte) 0);
            throw new InvalidKeyException("X25519 peer public key produced an all-zero shared secret");
        }
        return sharedSecret;
    }

    /**
     * Derives the X25519 public key for a 32-byte private key.
     *
     * <p>Chooses its route the same way {@link #x25519SharedSecret} does: Bouncy Castle's
     * {@code X25519.scalarMultBase} when no provider is set and it is available, otherwise the JCA
     * key agreement with the standard base point {@code 9}.
     */
    private static byte[] x25519PublicKey(byte[] privateKeyRaw)
            throws IllegalAccessException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        requireKeyLength(privateKeyRaw, "private");
        // Must choose the same route as x25519SharedSecret, so keys and secrets come from one
        // implementation.
        if (provider == null && scalarMultBaseMethod != null) {
            byte[] publicKey = new byte[32];
            scalarMultBaseMethod.invoke(null, privateKeyRaw, 0, publicKey, 0);
            return publicKey;
        }
        PrivateKey privateKey = toX25519PrivateKey(privateKeyRaw);
        byte[] basePoint = new byte[32];
        // The public key is the agreement result with the base point u = 9.
        basePoint[0] = 9;
        KeyAgreement agreement = getKeyAgreement("X25519", "XDH");
        agreement.init(privateKey);
        agreement.doPhase(toX25519PublicKey(basePoint), true);
        return agreement.generateSecret();
    }

    /**
     * Converts a raw 32-byte X25519 public key to a JCA {@link PublicKey}.
     */
    private static PublicKey toX25519PublicKey(byte[] rawKey)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        requireKeyLength(rawKey, "public");
        // X.509 format for X25519 (RFC 8410)
        byte[] x509 = new byte[X25519_PUBLIC_PREFIX.length + 32];
        System.arraycopy(X25519_PUBLIC_PREFIX, 0, x509, 0, X25519_PUBLIC_PREFIX.length);
        System.arraycopy(rawKey, 0, x509, X25519_PUBLIC_PREFIX.length, rawKey.length);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(x509);
        return getKeyFactory("X25519", "XDH").generatePublic(spec);
    }

    /**
     * Converts a raw 32-byte X25519 private key to a JCA {@link PrivateKey}.
     */
    private static PrivateKey toX25519PrivateKey(byte[] rawKey)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        requireKeyLength(rawKey, "private");
        // PKCS#8 format for X25519 (RFC 8410)
        byte[] pkcs8 = new byte[X25519_PRIVATE_PREFIX.length + 32];
        System.arraycopy(X25519_PRIVATE_PREFIX, 0, pkcs8, 0, X25519_PRIVATE_PREFIX.length);
        System.arraycopy(rawKey, 0, pkcs8, X25519_PRIVATE_PREFIX.length, rawKey.length);
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8);
        return getKeyFactory("X25519", "XDH").generatePrivate(spec);
    }

    private static void requireKeyLength(byte[] key, String type) throws InvalidKeyException {
        if (key == null || key.length != 32) {
            throw new InvalidKeyException("X25519 " + type + " key must be exactly 32 bytes");
        }
    }

    // ── HKDF-SHA256 ────────────────────────────────────────────────────────────────

    /**
     * HKDF-SHA256 with an all-zero salt (RFC 5869) producing exactly 32 bytes.
     */
    private static byte[] deriveKey(byte[] ikm, String info)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");

        // Extract: PRK = HMAC-SHA256(salt = 0x00...00, IKM)
        byte[] salt = new byte[32];
        // The salt is 32 zero bytes, which is what HKDF uses when no salt is given.
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // The PRK is not wiped after use.
        byte[] prk = mac.doFinal(ikm);

        // Expand: OKM = HMAC-SHA256(PRK, info ++ 0x01)
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        // Info is encoded as UTF-8 and followed by the counter byte 0x01, matching the format in
        // the class documentation.
        mac.update(info.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 0x01);
        return mac.doFinal();
    }

    /**
     * Static utility; no instances.
     */
    private ChatEnvelopeCrypto() {
    }
}
