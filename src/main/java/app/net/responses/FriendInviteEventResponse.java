package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless friend invite event response.
 */
public record FriendInviteEventResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Zero while write adds nothing; both must change with fields.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
