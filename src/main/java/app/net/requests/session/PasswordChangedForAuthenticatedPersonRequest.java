package app.net.requests.session;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless password changed for authenticated person request; ResponseContracts names what answers it.
 */
public record PasswordChangedForAuthenticatedPersonRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		// Must equal the bytes writeTo emits, which for this fieldless record is none.
		return 0;
	}

}
