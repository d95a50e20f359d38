package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless blocked users response.
 */
public record BlockedUsersResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Zero agrees with the empty write; update both if fields appear.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
