package app.variant;

/**
 * One file of a found Syzygy source listing: its name and size in bytes.
 */
public final class SourceFile {

    private final String name;
    private final long size;

    /**
     * Takes name and size as given; neither a null name nor a negative size is rejected.
     */
    public SourceFile(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
