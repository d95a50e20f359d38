package app.net.responses.extra;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless response registered at wire id 29.
 */
public record Response29() implements Packet {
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
	public static Response29 read(ByteBuf buffer) {
		return new Response29();
	}
}
