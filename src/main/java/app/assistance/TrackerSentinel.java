package app.assistance;

/**
 * Singleton {@link ResponseTracker} markers, compared by identity.
 */
final class TrackerSentinel implements ResponseTracker {
	/**
	 * The private constructor keeps these the only instances, so trackers can be compared with ==.
	 */
	static final TrackerSentinel IGNORED = new TrackerSentinel();
	static final TrackerSentinel ACTIVE = new TrackerSentinel();
	
	private TrackerSentinel() {
	}
}
