package app;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.update.crypto.CipherAlgorithm;

/**
 * The symmetric cipher of a chat message body: a fresh key and nonce per message, and the algorithm
 * that is signed into the message.
 */
public interface SessionCipher {

    /**
     * Called once per message, since each message gets its own key.
     */
    byte[] getKey();

    byte[] getNonce();

    /**
     * Needs the same key and nonce that the encrypt call used.
     */
    byte[] decrypt(byte[] cipherText, byte[] key, byte[] nonce)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    byte[] encrypt(byte[] plaintext, byte[] messageKey, byte[] nonce)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * The algorithm that is signed into the message along with its body.
     */
    CipherAlgorithm getPeerInfo();
}
