package app.assistance;

import io.netty.buffer.ByteBuf;

/**
 * Outer wrapper for a message with an attached request ID.
 * It is never serialized or sized directly; the encoder writes the envelope itself.
 */
public final class MessageEnvelope implements CommonLibrary.Serialization.Message {
	
	private final int requestId;
	private final CommonLibrary.Serialization.Message payload;
	/**
	 * Local response-routing state, or {@code null} when none was given. Never serialized.
	 */
	private final transient ResponseTracker tracker;
	
	public MessageEnvelope(int requestId, CommonLibrary.Serialization.Message payload) {
		// Public callers cannot attach a tracker; this path always leaves it null.
		this(requestId, payload, null);
	}
	
	MessageEnvelope(int requestId, CommonLibrary.Serialization.Message payload, ResponseTracker tracker) {
		this.requestId = requestId;
		this.payload = payload;
		this.tracker = tracker;
	}
	
	public int getRequestId() {
		return requestId;
	}
	
	public CommonLibrary.Serialization.Message getPayload() {
		return payload;
	}
	
	ResponseTracker getTracker() {
		return tracker;
	}
	
	@Override
	public void write(ByteBuf write) {
		// The encoder writes envelope bytes itself; never called directly.
		throw new UnsupportedOperationException(
				"MessageEnvelope must not be serialized directly; the AA encoder writes the envelope manually."
		);
	}
	
	@Override
	public int serializedSize() {
		// Sized by the framing encoder; never queried directly.
		throw new UnsupportedOperationException(
				"MessageEnvelope must not be size-queried directly; the AA encoder manages framing."
		);
	}
	
	@Override
	public boolean isCompleted() {
		// Delegates to the payload, so an envelope with a null payload throws here.
		return this.payload.isCompleted();
	}
	
	@Override
	public String toString() {
		// Goes through MessageDescriber, so the text holds the request id and payload type but
		// never payload contents.
		return MessageDescriber.describe(this);
	}
}
