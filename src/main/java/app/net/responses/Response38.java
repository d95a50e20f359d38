package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless response registered at wire id 38.
 */
public record Response38() implements Packet {
	@Override
	public int getPayloadSize() {
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
	
	/**
	 * Ignores the buffer; write emits nothing, so nothing is read back.
	 */
	public static Response38 read(ByteBuf buffer) {
		return new Response38();
	}
}
