package app.net.requests.session;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless acknowledge messages request; ResponseContracts names what answers it.
 */
public record AcknowledgeMessagesRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	/**
	 * Zero bytes, because writeTo writes nothing; change both of them together.
	 */
	@Override
	public int encodedLength() {
		return 0;
	}

}
