package app.update;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Validation helpers for case-insensitive hex-encoded 256-bit keys.
 * 64 hex characters represent 32 random bytes.
 */
public final class HexKeys {

    /** Required hex-encoded length for a 256-bit key. */
    public static final int KEY_LENGTH = 64;

    private HexKeys() {}

    /** Throws unless the value is a non-null, correctly sized hex key; returns it unchanged. */
    public static String requireKey(String fieldName, String keyHex) {
        // Rejects null, wrong length and non-hex characters together; either letter case is
        // accepted.
        if (!isHex(keyHex)) {
            throw new IllegalStateException(fieldName + " must contain exactly " + KEY_LENGTH
                    + " hexadecimal characters (32 random bytes). Generate one with "
                    + "'openssl rand -hex 32'.");
        }
        return keyHex;
    }

    /**
     * Compares hex keys independently of where the first differing byte appears; both must also be
     * valid hex keys. Fixed-length byte arrays avoid value-dependent short-circuiting.
     */
    public static boolean keysMatch(String provided, String expected) {
        // Both sides are padded or cut to 64 bytes, so the comparison always covers the same
        // length.
        byte[] providedBytes = toFixedBytes(provided);
        byte[] expectedBytes = toFixedBytes(expected);
        // Non-short-circuit & evaluates all three checks, so timing does not show which one
        // failed. Letter case is ignored: both sides are lower-cased first.
        return MessageDigest.isEqual(providedBytes, expectedBytes)
                & isHex(provided)
                & isHex(expected);
    }

    private static byte[] toFixedBytes(String value) {
        byte[] result = new byte[KEY_LENGTH];
        if (value == null) {
            return result;
        }
        byte[] source = value.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        // Longer values are cut to 64 bytes, but isHex still rejects them on length.
        System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
        return result;
    }

    private static boolean isHex(String value) {
        if (value == null || value.length() != KEY_LENGTH) {
            return false;
        }
        boolean valid = true;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Every character is checked without returning early.
            valid &= (ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'f')
                    || (ch >= 'A' && ch <= 'F');
        }
        return valid;
    }
}
