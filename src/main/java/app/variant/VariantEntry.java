package app.variant;

/**
 * A registered variant's entry: its entry limit, format revision and label.
 */
public record VariantEntry(int limit, short revision, String label) {
}
