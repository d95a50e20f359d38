package app.assistance;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * A request's response slot. The nullable {@code acceptedTypes} field doubles
 * as the open flag: {@link #close()} clears it.
 */
class ResponseFuture extends CompletableFuture<CommonLibrary.Serialization.Message> implements ResponseTracker {
	/**
	 * volatile so that close() on one thread is seen by complete on another; null means closed.
	 */
	private volatile Set<Class<? extends CommonLibrary.Serialization.Message>> acceptedTypes;
	
	ResponseFuture(Set<Class<? extends CommonLibrary.Serialization.Message>> acceptedTypes) {
		this.acceptedTypes = acceptedTypes;
	}
	
	private boolean accepts(Class<?> type) {
		// Read once into a local so a concurrent close cannot land between the null check and
		// contains.
		Set<Class<? extends CommonLibrary.Serialization.Message>> types = this.acceptedTypes;
		return (types!=null && types.contains(type));
	}
	
	/** Completes with a response whose type is in the request's contract; any other is refused. */
	@Override
	public boolean complete(CommonLibrary.Serialization.Message message) {
		// A closed future or a type outside the contract leaves the future incomplete and returns
		// false. A null message throws.
		return accepts(message.getClass()) && super.complete(message);
	}
	
	final boolean isOpen() {
		return this.acceptedTypes!=null;
	}
	
	final void close() {
		this.acceptedTypes = null;
	}
	
	/**
	 * Hook for subclasses; does nothing here.
	 */
	void onCancel() {
	}
}
