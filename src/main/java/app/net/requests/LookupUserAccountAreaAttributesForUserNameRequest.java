package app.net.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless lookup user account area attributes for user name request; ResponseContracts names what answers it.
 */
public record LookupUserAccountAreaAttributesForUserNameRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	/**
	 * Zero bytes, because writeTo writes nothing at all; change both of them together.
	 */
	@Override
	public int encodedLength() {
		return 0;
	}

}
