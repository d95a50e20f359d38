package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless user ids to follow response.
 */
public record UserIdsToFollowResponse() implements Packet {
	/**
	 * Zero must match write, which emits no bytes; change both together.
	 */
	@Override
	public int getPayloadSize() {
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
