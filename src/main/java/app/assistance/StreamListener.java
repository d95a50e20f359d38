package app.assistance;

/**
 * A response handler that is told when its stream is closed.
 */
public interface StreamListener {
	/**
	 * Called when the stream this handler reads from is closed.
	 */
	void onClose();
}
