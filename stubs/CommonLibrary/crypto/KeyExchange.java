// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.crypto;

/** Holds the secret that a key exchange agrees on. */
public class KeyExchange {
	private byte[] sharedSecret;

	public void setSharedSecret(byte[] sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	/** The agreed secret, or null before the exchange succeeds. */
	public byte[] getSharedSecret() {
		return sharedSecret;
	}
}
