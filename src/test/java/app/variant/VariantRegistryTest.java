package app.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VariantRegistryTest {
    /**
     * Sizes 12 + 30 give the 42 bytes over 2 files that the variant below expects.
     */
    private static final List<SourceFile> LISTING = List.of(new SourceFile("KQvK.rtbw", 12), new SourceFile("KQvK.rtbz", 30));

    @Test
    void findsVariantsByLabel() {
        assertSame(VariantRegistry.VARIANT_3_4_5, VariantRegistry.findVariant("3-4-5"));
        assertSame(VariantRegistry.VARIANT_6_WDL, VariantRegistry.findVariant("6-wdl"));
        assertNull(VariantRegistry.findVariant("7-dtz"));
        assertNull(VariantRegistry.findVariant(null));
    }

    @Test
    void digestDoesNotDependOnListingOrder() {
        assertEquals(VariantRegistry.computeDigest(LISTING), VariantRegistry.computeDigest(List.of(LISTING.get(1), LISTING.get(0))));
    }

    @Test
    void verifySourcesAcceptsOnlyAMatchingListing() {
        SourceVariant variant = new SourceVariant("test", 2, 42, VariantRegistry.computeDigest(LISTING));
        variant.verifySources(LISTING);

        // Two entries with one name count 2 files but only 24 bytes. This test expects the
        // duplicate message, so the name check must run before the totals check.
        IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class,
                () -> variant.verifySources(List.of(LISTING.get(0), LISTING.get(0))));
        assertEquals("Duplicate Syzygy source filename in variant test: KQvK.rtbw", duplicate.getMessage());
        // Only this prefix is compared, because the text after "got" differs for each wrong
        // listing.
        String expected = "Syzygy source does not match canonical variant test: expected 2 files / 42 bytes / " + variant.getDigest() + ", got ";
        // These listings have a missing file, a changed size (31), and a changed name at the same
        // size.
        for (List<SourceFile> wrong : List.of(List.of(LISTING.get(0)), List.of(LISTING.get(0), new SourceFile("KQvK.rtbz", 31)),
                List.of(LISTING.get(0), new SourceFile("KRvK.rtbz", 30)))) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> variant.verifySources(wrong));
            assertTrue(refused.getMessage().startsWith(expected), refused.getMessage());
        }
    }
}
