/*
 * Holds a RequestUpdate's request id (stored as sequence), session and sender, copied once at
 * construction into final fields.
 */
package app.requests;

import app.RequestUpdate;

import CommonLibrary.Peer;
import CommonLibrary.Session;

/**
 * Request metadata: sequence number, session and sender.
 */
final class PendingRequest {

	final int sequence;
	final Session session;
	final Peer sender;

	PendingRequest(RequestUpdate update) {
		sequence = update.requestId();
		session = update.session();
		sender = update.sender();
	}

}
