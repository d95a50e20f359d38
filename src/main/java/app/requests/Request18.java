package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 18.
 */
public record Request18() implements WireMessage {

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
	public static Request18 readFrom(ByteBuf buf) {
		return new Request18();
	}

}
