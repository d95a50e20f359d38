package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 119.
 */
public record AdminRequest119() implements WireMessage {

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
	public static AdminRequest119 readFrom(ByteBuf buf) {
		return new AdminRequest119();
	}

}
