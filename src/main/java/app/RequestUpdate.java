package app;

import CommonLibrary.Peer;
import CommonLibrary.Session;

/**
 * A received request: its id, the session it came on and its sender.
 */
public record RequestUpdate(int requestId, Session session, Peer sender) {
}
