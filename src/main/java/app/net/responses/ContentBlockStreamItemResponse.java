package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless content block stream item response.
 */
public record ContentBlockStreamItemResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Zero matches write adding nothing; a new field changes both.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
