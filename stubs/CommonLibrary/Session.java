// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary;

/** The session a request arrives on. */
public interface Session {
}
