package app.assistance;

/**
 * Marker for the response-routing state carried by a {@link MessageEnvelope}.
 */
interface ResponseTracker {
}
