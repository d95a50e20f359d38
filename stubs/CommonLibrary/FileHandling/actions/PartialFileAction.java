// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.FileHandling.actions;

/** An action that changes a range of an existing file. */
public interface PartialFileAction {
	/** Whether the changed range lies within a source of {@code sourceSize} bytes. */
	boolean isRangeValid(long sourceSize);
}
