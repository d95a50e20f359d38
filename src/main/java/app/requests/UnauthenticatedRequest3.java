package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 3.
 */
public record UnauthenticatedRequest3() implements WireMessage {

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
	public static UnauthenticatedRequest3 readFrom(ByteBuf buf) {
		return new UnauthenticatedRequest3();
	}

}
