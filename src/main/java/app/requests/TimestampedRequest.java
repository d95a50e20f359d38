/*
 * Carries the same three fields as PendingRequest, plus the local time at which the object was
 * built.
 */
package app.requests;

import java.time.OffsetDateTime;

import app.RequestUpdate;

import CommonLibrary.Peer;
import CommonLibrary.Session;

/**
 * Request metadata together with the time it was captured.
 */
final class TimestampedRequest {

	final int sequence;
	final Session session;
	final Peer sender;
	final OffsetDateTime createdAt;

	TimestampedRequest(RequestUpdate update) {
		sequence = update.requestId();
		session = update.session();
		sender = update.sender();
		// Read from the system clock in the default time zone's offset at construction.
		createdAt = OffsetDateTime.now();
	}

}
