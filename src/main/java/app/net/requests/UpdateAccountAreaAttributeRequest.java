package app.net.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless update account area attribute request; ResponseContracts names what answers it.
 */
public record UpdateAccountAreaAttributeRequest() implements WireMessage {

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
