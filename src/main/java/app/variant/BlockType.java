package app.variant;

/**
 * The kind of a content block: a Syzygy WDL table ({@code .rtbw}) or DTZ table ({@code .rtbz}).
 */
public enum BlockType {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering the constants changes both.
     */
    WDL,
    DTZ
}
