package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless user name account area attributes response.
 */
public record UserNameAccountAreaAttributesResponse() implements Packet {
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
