package app.assistance;

import java.security.KeyPair;

/**
 * Holds a newly generated keypair.
 */
final class KeyPairHolder {
	final KeyPair keyPair;
	
	KeyPairHolder() {
		// The keypair is generated at construction, so every holder, and each SignedKeyExchange
		// built from one, gets a fresh keypair.
		this.keyPair = CommonLibrary.crypto.Crypto.generateKeyPair();
	}
}
