// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.protocol.common;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless unencrypted request registered at wire id 2.
 */
public record UnencryptedRequest2() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static UnencryptedRequest2 readFrom(ByteBuf buf) {
		return new UnencryptedRequest2();
	}

}
