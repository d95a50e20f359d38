package app.assistance;

import CommonLibrary.crypto.KeyExchange;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Key exchange that checks its counterparty against a previously known public key.
 * When no expected key is set, the counterparty is accepted without a signature check.
 */
public class SignedKeyExchange extends KeyExchange {
	/**
	 * This key is passed both to signature verification and to shared-secret derivation.
	 */
	public final PublicKey publicKey;
	private final PrivateKey privateKey;
	private final PublicKey expectedKey;
	
	/**
	 * Creates a new key exchange that trusts its counterparty based on the public key given. The underlying
	 * keypair is newly generated.
	 */
	public SignedKeyExchange(PublicKey key) {
		// Going through KeyPairHolder lets one generated keypair feed both key fields within a
		// single this(...) chain.
		this(key, new KeyPairHolder());
	}
	
	/**
	 * Creates a new SignedKeyExchange that trusts its counterparty based on the public
	 * key given, and using the provided keypair.
	 * @param expectedKey The counterparty's expected public key.
	 * @param keypair The keypair used for this exchange.
	 */
	public SignedKeyExchange(PublicKey expectedKey, KeyPair keypair) {
		this.publicKey = keypair.getPublic();
		this.privateKey = keypair.getPrivate();
		this.expectedKey = expectedKey;
	}
	
	private SignedKeyExchange(PublicKey expectedKey, KeyPairHolder keypair) {
		this(expectedKey, keypair.keyPair);
	}
	
	public PublicKey getExpectedKey() {
		return expectedKey;
	}
	
	/**
	 * Verifies the counterparty's public key and signature.
	 * @return {@code true} if the key is approved, {@code false} if it's refused.
	 */
	public boolean verify(PublicKey counterpartyKey, byte[] signature) {
		if(expectedKey!=null) {
			boolean accepted = CommonLibrary.crypto.Crypto.verifySignature(
					this.publicKey,
					counterpartyKey,
					signature,
					this.expectedKey);
			// A refused signature returns before setSharedSecret, so a failed check sets no shared
			// secret in this call.
			if(!accepted) return false;
		}
		setSharedSecret(CommonLibrary.crypto.Crypto.deriveSharedSecret(
				this.privateKey,
				counterpartyKey,
				this.publicKey,
				counterpartyKey
		));
		return true;
	}
}
