package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless response registered at wire id 56.
 */
public record Response56() implements Packet {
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
	public static Response56 read(ByteBuf buffer) {
		return new Response56();
	}
}
