package app.variant;

import java.util.List;

/**
 * Format and on-disk layout constants for content generation 2.
 */
public final class GenerationConstants {

    /** Format version. */
    public static final short FORMAT_VERSION = 2;

    /** The single supported generation profile name. */
    public static final String PROFILE_FULL = "full";

    /** Manifest file name. */
    public static final String MANIFEST_FILE_NAME = "book-manifest.txt";

    /** Supported generations. */
    private static final List<Short> SUPPORTED_GENERATIONS = List.of((short) 2);

    private GenerationConstants() {}

    /** Human-readable label used in errors/status. */
    public static String describeGeneration(short generation) {
        // Only formats the number; it does not check that the generation is supported.
        return "Content generation " + generation;
    }

    /**
     * Returns the shared immutable list, so callers cannot add or remove generations through it.
     */
    public static List<Short> getSupportedGenerations() {
        return SUPPORTED_GENERATIONS;
    }
}
