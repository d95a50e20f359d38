/*
 * Request with no body: writeTo emits nothing, encodedLength is zero, and readFrom consumes no
 * bytes from the buffer.
 */
package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

public record EmptyLookupRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static EmptyLookupRequest readFrom(ByteBuf buf) {
		return new EmptyLookupRequest();
	}

}
