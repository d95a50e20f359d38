/*
 * A checked IOException subtype that carries only a message, with no cause.
 */
package app;

import java.io.IOException;

final class ChatDecodeException extends IOException {
    ChatDecodeException(String message) {
        super(message);
    }
}
