/*
 * AES in GCM mode behind SessionCipher. getKey and getNonce draw fresh random bytes from the
 * SecureRandom shared with ChatEnvelopeCrypto. encrypt and decrypt build a new Cipher on each call
 * with a 128-bit tag. getPeerInfo reports AES_GCM, which symmetricCipherFor maps back to this
 * instance when a message is decrypted.
 */
package app;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.update.crypto.CipherAlgorithm;

class AesGcmCipher implements SessionCipher {
    
    @Override
    public byte[] getKey() {
        // 32 bytes gives AES-256, and encryptChatMessage rejects a key of any other length.
        byte[] messageKey = new byte[32];
        ChatEnvelopeCrypto.secureRandom.nextBytes(messageKey);
        return messageKey;
    }

    @Override
    public byte[] getNonce() {
        // 12 bytes is the standard GCM nonce length, and every call returns a new random value.
        byte[] nonce = new byte[12];
        ChatEnvelopeCrypto.secureRandom.nextBytes(nonce);
        return nonce;
    }

    @Override
    public byte[] decrypt(byte[] cipherText, byte[] key, byte[] nonce)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher per call means no state is carried from one message to the next.
        Cipher aead = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal fails with a BadPaddingException subtype when the tag does not match, for
        // example after the ciphertext is altered or the wrong key or nonce is used.
        aead.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return aead.doFinal(cipherText);
    }

    @Override
    public byte[] encrypt(byte[] plaintext, byte[] messageKey, byte[] nonce) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // This method runs ENCRYPT_MODE. Its output is the ciphertext followed by the 16-byte tag.
        Cipher aead = Cipher.getInstance("AES/GCM/NoPadding");
        aead.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(messageKey, "AES"), new GCMParameterSpec(128, nonce));
        return aead.doFinal(plaintext);
    }

    @Override
    public CipherAlgorithm getPeerInfo() {
        // The id of this value is written into the signed data, so it must stay the same for
        // stored messages.
        return CipherAlgorithm.AES_GCM;
    }
}
