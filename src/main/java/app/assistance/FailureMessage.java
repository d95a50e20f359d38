package app.assistance;

import io.netty.buffer.ByteBuf;

/**
 * Message describing a failure to process a request.
 * It carries no wire data.
 */
public class FailureMessage implements CommonLibrary.Serialization.Message {
	
	/**
	 * Caps the walk so a cyclic or very long cause chain cannot loop forever. An interrupt deeper
	 * than 64 levels is not found.
	 */
	private static final int MAX_CAUSE_HOPS = 64;
	
	private final Throwable error;
	private final boolean terminal;
	
	/** Non-terminal failure. */
	public FailureMessage(Throwable error) {
		this(error, false);
	}
	
	/**
	 * @param terminal Whether the failure is terminal.
	 */
	public FailureMessage(Throwable error, boolean terminal) {
		this.error = error;
		this.terminal = terminal;
	}
	
	/**
	 * Whether this failure was created as terminal.
	 */
	public boolean isTerminal() {
		return terminal;
	}
	
	/**
	 * Returns {@code true} if any {@link InterruptedException} appears in this
	 * message's cause chain. Walks at most {@link #MAX_CAUSE_HOPS} (64) hops.
	 */
	public boolean causedByInterrupt() {
		Throwable current = error;
		for(int hops = 0; hops<MAX_CAUSE_HOPS && current!=null; hops++, current = current.getCause()) {
			if(current instanceof InterruptedException) return true;
		}
		return false;
	}
	
	/**
	 * Failures carry no wire data, so reading and writing do nothing and the size is always 0.
	 */
	public void read(ByteBuf buffer) {
	
	}
	
	@Override
	public void write(ByteBuf write) {
	
	}
	
	@Override
	public int serializedSize() {
		return 0;
	}
}
