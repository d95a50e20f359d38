package app;

import java.util.UUID;

/**
 * Chat metadata that is signed together with the message body.
 */
public record SignatureContext(long timestamp, int flags, UUID uuid) {
}
