package app.net.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless lookup player last seen status request; ResponseContracts names what answers it.
 */
public record LookupPlayerLastSeenStatusRequest() implements WireMessage {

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
