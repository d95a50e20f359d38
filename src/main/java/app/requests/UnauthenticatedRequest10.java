package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 10.
 */
public record UnauthenticatedRequest10() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	/**
	 * Reads no bytes, matching the zero encodedLength, so the buffer's reader index stays
	 * unchanged here.
	 */
	public static UnauthenticatedRequest10 readFrom(ByteBuf buf) {
		return new UnauthenticatedRequest10();
	}

}
