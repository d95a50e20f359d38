// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

/** One item of a streamed response. */
public interface StreamMessage extends Message {
}
