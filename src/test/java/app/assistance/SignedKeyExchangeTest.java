package app.assistance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CommonLibrary.crypto.Signatures;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

class SignedKeyExchangeTest {

    /** The trusted key's signature over the counterparty's exchange key followed by ours. */
    private static byte[] signExchange(KeyPair trusted, SignedKeyExchange counterparty, SignedKeyExchange own) {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.writeBytes(counterparty.publicKey.getEncoded());
        signed.writeBytes(own.publicKey.getEncoded());
        return Signatures.sign(signed.toByteArray(), trusted.getPrivate());
    }

    @Test
    void acceptsOnlyACounterpartySignedByTheExpectedKey() throws Exception {
        KeyPair trusted = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        SignedKeyExchange client = new SignedKeyExchange(trusted.getPublic());
        // The server has no expected key, so it verifies without a signature. The client needs one
        // from the trusted key.
        SignedKeyExchange server = new SignedKeyExchange(null);

        // A signature by any other key is refused and leaves no shared secret behind.
        assertFalse(client.verify(server.publicKey, signExchange(stranger, server, client)));
        assertNull(client.getSharedSecret());

        assertTrue(client.verify(server.publicKey, signExchange(trusted, server, client)));
        assertTrue(server.verify(client.publicKey, null));
        assertNotNull(client.getSharedSecret());
        // Both sides must derive the same secret.
        assertArrayEquals(client.getSharedSecret(), server.getSharedSecret());
    }
}
