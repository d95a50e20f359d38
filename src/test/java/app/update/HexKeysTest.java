package app.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HexKeysTest {
    /**
     * 22 mixed-case hex digits plus 42 zeros make the 64 characters a key needs, with upper and
     * lower case letters.
     */
    private static final String KEY = "0123456789abcdefABCDEF" + "0".repeat(42);

    @Test
    void requireKeyAcceptsOnly64HexCharacters() {
        assertEquals(KEY, HexKeys.requireKey("key", KEY));
        // Null, 63 characters, 65 characters, and a non-hex character at the right length must all
        // be refused.
        for (String bad : new String[] {null, KEY.substring(1), KEY + "0", "g" + KEY.substring(1)}) {
            assertThrows(IllegalStateException.class, () -> HexKeys.requireKey("key", bad));
        }
    }

    @Test
    void keysMatchOnlyForEqualValidKeysInEitherCase() {
        assertTrue(HexKeys.keysMatch(KEY, new String(KEY)));
        assertTrue(HexKeys.keysMatch(KEY.toLowerCase(), KEY.toUpperCase()));
        assertFalse(HexKeys.keysMatch(KEY, KEY.replace('f', 'e')));
        // Equal strings still fail when neither is a valid 64-character key.
        assertFalse(HexKeys.keysMatch(KEY + "0", KEY + "0"));
        assertFalse(HexKeys.keysMatch(null, null));
    }
}
