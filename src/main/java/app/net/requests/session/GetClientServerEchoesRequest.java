package app.net.requests.session;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless get client server echoes request; ResponseContracts names what answers it.
 */
public record GetClientServerEchoesRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		// This must track writeTo exactly; both currently describe an empty body.
		return 0;
	}

}
