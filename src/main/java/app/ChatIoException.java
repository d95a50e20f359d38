/*
 * A checked IOException subtype whose constructors take a message and, optionally, an underlying
 * cause.
 */
package app;

import java.io.IOException;

final class ChatIoException extends IOException {
    ChatIoException(String message) {
        super(message);
    }

    ChatIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
