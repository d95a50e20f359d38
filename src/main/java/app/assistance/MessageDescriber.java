package app.assistance;

/**
 * Log-safe description of message metadata.
 * <p>
 * Never includes payload contents — only the message type name, the request id
 * carried by the envelope, and throwable class names.
 */
public final class MessageDescriber {
	
	private MessageDescriber() {
		// Static helpers only.
	}
	
	/** Describes a {@code MessageEnvelope} or any other protocol message. */
	public static String describe(CommonLibrary.Serialization.Message message) {
		// Envelopes are unwrapped one level so the log shows the payload type rather than
		// MessageEnvelope.
		if(message instanceof MessageEnvelope) {
			MessageEnvelope envelope = (MessageEnvelope) message;
			CommonLibrary.Serialization.Message inner = envelope.getPayload();
			return "requestId=" + envelope.getRequestId() + " type=" + describeType(inner);
		}
		return "type=" + describeType(message);
	}
	
	public static String describeType(Object obj) {
		return obj==null ? "null" : obj.getClass().getSimpleName();
	}
	
	public static String describeThrowable(Throwable t) {
		// A null throwable is described by the generic name instead of "null".
		if(t==null) return "Throwable";
		return t.getClass().getSimpleName();
	}
}
