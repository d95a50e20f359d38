package app.net.requests.session;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless unsubscribe from subscribed messages request; ResponseContracts names what answers it.
 */
public record UnsubscribeFromSubscribedMessagesRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		// This must agree with writeTo, which emits nothing for this record.
		return 0;
	}

}
