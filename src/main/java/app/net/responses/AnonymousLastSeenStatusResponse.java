package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless anonymous last seen status response.
 */
public record AnonymousLastSeenStatusResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Must track write exactly; both describe an empty payload here.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
