package app.net.requests.session;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless generate cursor for active sessions request; ResponseContracts names what answers it.
 */
public record GenerateCursorForActiveSessionsRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		// Length zero because writeTo adds nothing; adding fields changes both methods.
		return 0;
	}

}
