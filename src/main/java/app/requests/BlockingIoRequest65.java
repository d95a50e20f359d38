package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request registered at wire id 65.
 */
public record BlockingIoRequest65() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	/**
	 * Builds a new instance without touching buf, leaving its reader index unchanged.
	 */
	public static BlockingIoRequest65 readFrom(ByteBuf buf) {
		return new BlockingIoRequest65();
	}

}
