// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary;

/** The sender of a request. */
public interface Peer {
}
