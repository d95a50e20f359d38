package app.net.responses.extra;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless response registered at wire id 28.
 */
public record Response28() implements Packet {
	@Override
	public int getPayloadSize() {
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
	
	/**
	 * Reads nothing, leaving the buffer's reader index exactly where it was.
	 */
	public static Response28 read(ByteBuf buffer) {
		return new Response28();
	}
}
