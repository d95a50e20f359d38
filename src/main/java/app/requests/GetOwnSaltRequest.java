package app.requests;

import CommonLibrary.Serialization.WireMessage;

import io.netty.buffer.ByteBuf;

/**
 * Fieldless request for the caller's own login salt.
 */
public record GetOwnSaltRequest() implements WireMessage {

	/**
	 * No fields, so nothing is written.
	 */
	@Override
	public void writeTo(ByteBuf buf) {
		// empty body
	}
	/**
	 * Zero, so it matches the empty writeTo.
	 */
	@Override
	public int encodedLength() { return 0; }

	/**
	 * Reads nothing; the message type alone carries the request.
	 */
	public static GetOwnSaltRequest readFrom( ByteBuf buf ) { return new GetOwnSaltRequest(); }

	@Override
	public String toString() {
		return "GetOwnSaltRequest";
	}

}
