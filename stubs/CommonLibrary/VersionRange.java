// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary;

/** An update's source version and target version. */
public record VersionRange(Version from, Version to) {
}
