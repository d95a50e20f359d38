package app.variant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

/**
 * The fixed catalogue of supported Syzygy source variants, in canonical order, plus helpers to
 * find a variant by label and to digest a source file listing.
 */
public final class VariantRegistry {

    /** Format revision carried by each entry. */
    public static final short FORMAT_REVISION = 1;

    /**
     * Applied as the entry limit to every registered variant entry below.
     */
    public static final int ENTRY_LIMIT = 2_000;

    /** Canonical variant 3-4-5. */
    public static final SourceVariant VARIANT_3_4_5 =
            new SourceVariant("3-4-5", 145, 396_105_616L,
                    "139acb7495dbcbb69d4a9c26922f0ee159f31d6e9f8bb5a2a24408411488d020");

    /** Canonical variant 6-wdl. */
    public static final SourceVariant VARIANT_6_WDL =
            new SourceVariant("6-wdl", 365, 72_834_067_472L,
                    "2d1171782b81d636ff9e6a162b7468fb62607a6d79cc260445f94738ba6de1a1");

    /** Canonical order: 3-4-5 first, then 6-wdl. */
    private static final List<SourceVariant> VARIANTS = List.of(VARIANT_3_4_5, VARIANT_6_WDL);

    /**
     * Built from the variant constants' labels, so entries stay in the same canonical order as
     * VARIANTS.
     */
    private static final List<VariantEntry> ENTRIES = List.of(
            new VariantEntry(ENTRY_LIMIT, FORMAT_REVISION, VARIANT_3_4_5.getLabel()),
            new VariantEntry(ENTRY_LIMIT, FORMAT_REVISION, VARIANT_6_WDL.getLabel()));

    private VariantRegistry() {}

    public static List<SourceVariant> getVariants() {
        return VARIANTS;
    }

    public static List<VariantEntry> getEntries() {
        return ENTRIES;
    }

    /** Returns the registered variant with the given label, or {@code null} if none matches. */
    public static SourceVariant findVariant(String label) {
        // Linear scan in canonical order; a null label matches nothing and yields null.
        for (SourceVariant variant : VARIANTS) {
            if (variant.getLabel().equals(label)) {
                return variant;
            }
        }
        return null;
    }

    /**
     * SHA-256 over "filename\tsize\n" for each file sorted by name, updated incrementally as each
     * entry is folded in.
     */
    public static String computeDigest(List<SourceFile> files) {
        // Copies first so sorting never reorders the caller's list.
        ArrayList<SourceFile> sorted = new ArrayList<>(files);
        // Sorting by name makes the digest independent of listing order; equal names keep their
        // input order.
        sorted.sort(Comparator.comparing(SourceFile::getName));
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
        for (SourceFile file : sorted) {
            // Each line is "name\tsize\n" in UTF-8, e.g. "a.rtbw\t12\n"; changing the separators
            // or size formatting changes every digest and breaks matching against the reference
            // values.
            digest.update((file.getName() + "\t" + file.getSize() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Lower-case hex, 64 characters, which the reference digests must match exactly.
        return HexFormat.of().formatHex(digest.digest());
    }
}
