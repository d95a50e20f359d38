// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/** Ed25519 signatures: 64 bytes each. */
public final class Signatures {
	private Signatures() {
	}

	public static byte[] sign(byte[] data, PrivateKey key) {
		try {
			Signature signature = Signature.getInstance("Ed25519");
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot sign with " + key.getAlgorithm(), e);
		}
	}

	/** False for a signature that does not match; a key or signature that cannot be used throws. */
	public static boolean verify(byte[] data, byte[] signature, PublicKey key) {
		try {
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(signature);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot verify with " + key.getAlgorithm(), e);
		}
	}
}
