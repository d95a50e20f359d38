package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 62.
 */
public record Request62() implements WireMessage {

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
	public static Request62 readFrom(ByteBuf buf) {
		return new Request62();
	}

}
