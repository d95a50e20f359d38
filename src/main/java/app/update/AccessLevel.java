/*
 * Client access levels coded 0 (UNKNOWN) to 3 (ADMIN); getLevel returns the stored code.
 */
package app.update;

import CommonLibrary.IntEnum;

/**
 * Client's access level.
 */
public class AccessLevel extends IntEnum<AccessLevel> {
    public static final AccessLevel UNKNOWN = new AccessLevel(0);
    public static final AccessLevel REGULAR = new AccessLevel(1);
    public static final AccessLevel PRE_TESTER = new AccessLevel(2);
    public static final AccessLevel ADMIN = new AccessLevel(3);

    /**
     * Public, so codes outside the four constants can also be built.
     */
    public AccessLevel(int level) {
        super(level);
    }

    public int getLevel() {
        return value;
    }
}
