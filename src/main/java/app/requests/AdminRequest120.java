package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 120.
 */
public record AdminRequest120() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	/**
	 * Consumes nothing from buf, so its reader index is left unchanged.
	 */
	public static AdminRequest120 readFrom(ByteBuf buf) {
		return new AdminRequest120();
	}

}
