// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * X25519 key exchange. A counterparty's exchange key is trusted when the expected Ed25519 key signed
 * its encoded key followed by our own encoded key.
 */
public final class Crypto {
	private Crypto() {
	}

	public static KeyPair generateKeyPair() {
		try {
			return KeyPairGenerator.getInstance("X25519").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("X25519 is unavailable", e);
		}
	}

	public static boolean verifySignature(PublicKey ownKey, PublicKey counterpartyKey, byte[] signature, PublicKey expectedKey) {
		if (signature == null) return false;
		try {
			return Signatures.verify(concat(counterpartyKey.getEncoded(), ownKey.getEncoded()), signature, expectedKey);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * SHA-256 over the X25519 agreement and both public keys in byte order, so both sides derive the
	 * same secret.
	 */
	public static byte[] deriveSharedSecret(PrivateKey privateKey, PublicKey agreementKey, PublicKey firstKey, PublicKey secondKey) {
		try {
			KeyAgreement agreement = KeyAgreement.getInstance("X25519");
			agreement.init(privateKey);
			agreement.doPhase(agreementKey, true);
			byte[] first = firstKey.getEncoded();
			byte[] second = secondKey.getEncoded();
			boolean ordered = Arrays.compare(first, second) <= 0;
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(agreement.generateSecret());
			digest.update(ordered ? first : second);
			return digest.digest(ordered ? second : first);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot agree on a shared secret", e);
		}
	}

	private static byte[] concat(byte[] first, byte[] second) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(first);
		out.writeBytes(second);
		return out.toByteArray();
	}
}
