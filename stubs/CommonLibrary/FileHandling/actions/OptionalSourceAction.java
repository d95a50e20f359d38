// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

/** An action that needs no existing file at its path. */
public interface OptionalSourceAction {
}
