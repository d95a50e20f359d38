package app.variant;

import java.util.HashSet;
import java.util.List;

/**
 * Immutable descriptor of one supported Syzygy source variant.
 *
 * <p>Carries the canonical label and the reference totals/digest used to recognize and match
 * a local source. {@link #verifySources(List)} checks a found file listing (count, duplicate
 * names, byte sum, digest).
 */
public final class SourceVariant {

    private final String label;
    private final int fileCount;
    private final long byteCount;
    private final String digest;

    SourceVariant(String label, int fileCount, long byteCount, String digest) {
        this.label = label;
        this.fileCount = fileCount;
        this.byteCount = byteCount;
        this.digest = digest;
    }

    public String getLabel() {
        return label;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getByteCount() {
        return byteCount;
    }

    public String getDigest() {
        return digest;
    }

    /** Throws unless the found source matches this variant's reference totals/digest. */
    public void verifySources(List<SourceFile> found) {
        // Snapshot so the count, byte sum and digest are all computed from the same listing.
        List<SourceFile> files = List.copyOf(found);
        HashSet<String> names = new HashSet<>();
        long observedBytes = 0;
        for (SourceFile file : files) {
            // Duplicate names are rejected before digesting, because two equal lines would
            // otherwise only show up as a digest mismatch.
            if (!names.add(file.getName())) {
                throw new IllegalArgumentException("Duplicate Syzygy source filename in variant "
                        + label + ": " + file.getName());
            }
            // addExact throws ArithmeticException rather than letting a huge total wrap around and
            // match by accident.
            observedBytes = Math.addExact(observedBytes, file.getSize());
        }
        String observedDigest = VariantRegistry.computeDigest(files);
        // All three checks must pass; an empty listing fails unless the reference count is zero.
        if (files.size() != fileCount || observedBytes != byteCount || !observedDigest.equals(digest)) {
            throw new IllegalArgumentException("Syzygy source does not match canonical variant " + label
                    + ": expected " + fileCount + " files / " + byteCount + " bytes / " + digest
                    + ", got " + files.size() + " files / " + observedBytes + " bytes / " + observedDigest);
        }
    }
}
