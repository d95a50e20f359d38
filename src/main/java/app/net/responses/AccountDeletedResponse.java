/*
 * Defines an empty response packet: it reports a payload size of zero, writes nothing, and reading
 * it consumes no bytes.
 */
package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

public record AccountDeletedResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
	
	public static AccountDeletedResponse read(ByteBuf buffer) {
		return new AccountDeletedResponse();
	}
	
	public String toString() {
		return "AccountDeletedResponse";
	}
}
