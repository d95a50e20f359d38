/*
 * Registered under id 41 and carries no fields, so writeTo adds nothing to the buffer,
 * encodedLength is 0, and readFrom returns a new instance without consuming input.
 */
package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Cursor-free request for pending friend invites sent by the signed-in user.
 */
public record LookupPendingFriendInvitesSentByMeRequest() implements WireMessage {

	@Override
	public void writeTo(ByteBuf buf) {
	}

	@Override
	public int encodedLength() {
		return 0;
	}

	public static LookupPendingFriendInvitesSentByMeRequest readFrom(ByteBuf buf) {
		return new LookupPendingFriendInvitesSentByMeRequest();
	}

	@Override
	public String toString() {
		return "LookupPendingFriendInvitesSentByMeRequest{}";
	}

}
