/*
 * Registered under id 63 with an empty body. Encoding writes no bytes and reports length 0, and
 * decoding builds a fresh instance without reading the buffer.
 */
package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Cursor-free request for the feed user ids.
 */
public record LookupFeedUserIdsRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static LookupFeedUserIdsRequest readFrom(ByteBuf buf) {
		return new LookupFeedUserIdsRequest();
	}

	@Override
	public String toString() {
		return "LookupFeedUserIdsRequest{}";
	}

}
