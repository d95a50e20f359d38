// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.protocol.common;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless unencrypted request registered at wire id 0.
 */
public record UnencryptedRequest0() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static UnencryptedRequest0 readFrom(ByteBuf buf) {
		return new UnencryptedRequest0();
	}

}
