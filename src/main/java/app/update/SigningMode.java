package app.update;

import app.variant.SourceVariant;
import app.variant.VariantRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The payload an update signature covers: {@link #DEFAULT}, or one mode per registered source variant,
 * named by its label. A mode's code is the byte it adds to the signed bytes; its directory name is its
 * folder under {@code Systems/}.
 */
public final class SigningMode {
    public static final SigningMode DEFAULT = new SigningMode(0, "default");

    /** The modes other than DEFAULT, in the registry's canonical order. */
    public static final List<SigningMode> VARIANTS = variants();

    private final int code;
    private final String directoryName;

    private SigningMode(int code, String directoryName) {
        this.code = code;
        this.directoryName = directoryName;
    }

    private static List<SigningMode> variants() {
        List<SigningMode> modes = new ArrayList<>();
        for (SourceVariant variant : VariantRegistry.getVariants()) {
            // Codes start at 1 because DEFAULT holds 0. With three registered variants they are 1,
            // 2 and 3 in registry order, so reordering the registry changes the byte that gets
            // signed for each label.
            modes.add(new SigningMode(modes.size() + 1, variant.getLabel()));
        }
        // The copy is unmodifiable, so no caller can add to or reorder VARIANTS after class
        // initialization.
        return List.copyOf(modes);
    }

    public int getCode() {
        return code;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    @Override
    public String toString() {
        return directoryName;
    }
}
