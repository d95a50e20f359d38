package app.net.responses;

import CommonLibrary.Serialization.Packet;
import io.netty.buffer.ByteBuf;

/**
 * Fieldless avatar skyboxes response.
 */
public record AvatarSkyboxesResponse() implements Packet {
	@Override
	public int getPayloadSize() {
		// Zero while write emits nothing; adding fields changes both methods.
		return 0;
	}
	
	@Override
	public void write(ByteBuf buffer) {
	}
}
