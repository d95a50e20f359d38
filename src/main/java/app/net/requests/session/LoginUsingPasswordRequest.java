package app.net.requests.session;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless login using password request; ResponseContracts names what answers it.
 */
public record LoginUsingPasswordRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		// Keep in step with writeTo, which currently writes zero bytes.
		return 0;
	}

}
