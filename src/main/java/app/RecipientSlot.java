package app;

import app.update.ChatMember;

/**
 * Pairs a recipient with its position out of a total count.
 */
final class RecipientSlot {
    final ChatMember recipient;
    final int position;
    final int total;

    RecipientSlot(ChatMember recipient, int position, int total) {
        this.recipient = recipient;
        this.position = position;
        this.total = total;
    }
}
