package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 66.
 */
public record Request66() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	/**
	 * Reads no bytes, matching the zero encodedLength, so the buffer's reader index stays
	 * unchanged.
	 */
	public static Request66 readFrom(ByteBuf buf) {
		return new Request66();
	}

}
