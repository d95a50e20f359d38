package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless account area attributes response.
 */
public record AccountAreaAttributesResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Payload size must equal what write emits, currently nothing.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
