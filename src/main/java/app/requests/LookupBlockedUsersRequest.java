/*
 * Body-less request registered under id 54: writeTo emits nothing, encodedLength reports 0 to
 * match, and readFrom returns a new instance without touching the buffer.
 */
package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Cursor-free request for the signed-in user's blocked users.
 */
public record LookupBlockedUsersRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static LookupBlockedUsersRequest readFrom(ByteBuf buf) {
		return new LookupBlockedUsersRequest();
	}

	@Override
	public String toString() {
		return "LookupBlockedUsersRequest{}";
	}

}
