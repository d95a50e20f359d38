/*
 * Body-less request registered under id 61. writeTo leaves the buffer untouched, encodedLength
 * agrees at 0, and readFrom returns a new instance without consuming any bytes.
 */
package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Cursor-free request for the users the signed-in user follows.
 */
public record LookupFollowedUserIdsRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static LookupFollowedUserIdsRequest readFrom(ByteBuf buf) {
		return new LookupFollowedUserIdsRequest();
	}

	@Override
	public String toString() {
		return "LookupFollowedUserIdsRequest{}";
	}

}
