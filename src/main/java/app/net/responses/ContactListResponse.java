package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless contact list response.
 */
public record ContactListResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Keep this equal to write's byte count, which is none.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
