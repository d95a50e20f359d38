// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.crypto;

/** How a registered message is protected on the wire. */
public enum EncryptionMode {
	UNENCRYPTED,
	SYMMETRICAL
}
