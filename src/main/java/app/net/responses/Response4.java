package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless response registered at wire id 4.
 */
public record Response4() implements Packet {
	@Override
	public int getPayloadSize() {
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
	
	/**
	 * Reads no bytes, matching the empty write and zero payload size.
	 */
	public static Response4 read(ByteBuf buffer) {
		return new Response4();
	}
}
