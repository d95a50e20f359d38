package app.update;

/**
 * Central constants for SHA-256 hex digest lengths.
 */
public final class DigestConstants {

	/**
	 * Holds constants only.
	 */
	private DigestConstants() {}

	/**
	 * Required hex string length for a SHA-256 digest.
	 */
	public static final int DIGEST_LENGTH = 64;
}
