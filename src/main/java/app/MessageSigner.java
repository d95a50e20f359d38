/*
 * A contract for signing and verifying byte payloads with raw key bytes. ChatEnvelopeCrypto signs
 * the output of buildSignedData and picks a verifier through signerFor.
 */
package app;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import app.update.crypto.CipherAlgorithm;

public interface MessageSigner {

    byte[] sign(byte[] input, byte[] signingKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException;

    boolean verify(byte[] input, byte[] publicKey, byte[] signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException;

    /**
     * encryptChatMessage stores this value with the message, and verification later resolves the
     * signer from it.
     */
    CipherAlgorithm algorithm();
}
