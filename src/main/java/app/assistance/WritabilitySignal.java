package app.assistance;

import io.netty.channel.Channel;

import java.util.concurrent.locks.LockSupport;

/**
 * Waits, bounded, for a channel to become writable again.
 */
final class WritabilitySignal {
	private static final WritabilitySignal INSTANCE = new WritabilitySignal();
	private static final long POLL_NANOS = 1_000_000L;

	private WritabilitySignal() {
	}

	/**
	 * The channel is not used, and every channel shares the one stateless instance.
	 */
	static WritabilitySignal of(Channel channel) {
		return INSTANCE;
	}

	/** Returns once the channel is writable, or when the time is up. */
	void awaitWritable(Channel channel, long timeoutNanos) {
		long deadline = System.nanoTime() + timeoutNanos;
		// Subtracting before comparing keeps the test right across nanoTime wrap; a zero timeout
		// returns at once.
		while (!channel.isWritable() && deadline - System.nanoTime() > 0) {
			LockSupport.parkNanos(POLL_NANOS);
		}
	}
}
