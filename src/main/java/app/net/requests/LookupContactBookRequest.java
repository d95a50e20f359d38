package app.net.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless lookup contact book request; ResponseContracts names what answers it.
 */
public record LookupContactBookRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	/**
	 * Zero bytes, because writeTo writes nothing; change both together.
	 */
	@Override
	public int encodedLength() {
		return 0;
	}

}
