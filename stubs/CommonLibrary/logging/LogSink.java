// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.logging;

/** Takes log lines. */
public interface LogSink {
	void log(String message);
}
