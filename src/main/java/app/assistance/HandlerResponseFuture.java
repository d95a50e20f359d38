package app.assistance;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Response future that hands each message to a consumer while the future is
 * open and the handler is still active. On cancel the handler is deactivated
 * once and, if it is a {@link StreamListener}, closed.
 */
final class HandlerResponseFuture extends ResponseFuture {
	private final Consumer<CommonLibrary.Serialization.Message> handler;
	/**
	 * Set to false only by onCancel. The compareAndSet there makes onClose run at most once, even
	 * if cancels race.
	 */
	private final AtomicBoolean active = new AtomicBoolean(true);
	
	HandlerResponseFuture(Set<Class<? extends CommonLibrary.Serialization.Message>> acceptedTypes, Consumer<CommonLibrary.Serialization.Message> handler) {
		super(acceptedTypes);
		this.handler = handler;
	}
	
	/** Returns {@code false} once the handler is inactive or the future is closed. */
	boolean tryDispatch(CommonLibrary.Serialization.Message message) {
		// If either check fails, the message is dropped and the caller sees false.
		if(!isOpen() || !this.active.get()) return false;
		this.handler.accept(message);
		return true;
	}
	
	@Override
	void onCancel() {
		if(this.active.compareAndSet(true, false)
				&& this.handler instanceof StreamListener) {
			((StreamListener) this.handler).onClose();
		}
	}
}
