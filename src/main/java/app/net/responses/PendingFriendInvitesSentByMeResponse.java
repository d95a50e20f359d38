package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless pending friend invites sent by me response.
 */
public record PendingFriendInvitesSentByMeResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Must agree with write, which emits no bytes for this record.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
