/*
 * Registered under id 44 with nothing on the wire: writeTo writes no bytes, encodedLength is 0,
 * and readFrom ignores the buffer and returns a new instance.
 */
package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Cursor-free request for the signed-in user's friends.
 */
public record LookupFriendsForMeRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static LookupFriendsForMeRequest readFrom(ByteBuf buf) {
		return new LookupFriendsForMeRequest();
	}

	@Override
	public String toString() {
		return "LookupFriendsForMeRequest{}";
	}

}
