package app.requests;

import app.RequestUpdate;

import CommonLibrary.Peer;

/**
 * Request id and sender captured from a received request.
 */
final class CachedRequest {

	/**
	 * Copied from the update at construction and never changed afterwards.
	 */
	final int requestId;

	final Peer peer;

	/**
	 * Keeps only the id and sender; the session is not captured.
	 */
	CachedRequest(RequestUpdate update) {
		requestId = update.requestId();
		peer = update.sender();
	}

}
