package app;

import app.update.ChatMember;

/**
 * A record read back from a data file: the member, the checksum of its bytes and its length.
 */
final class RecipientSlot {
    final ChatMember member;
    final int checksum;
    final int length;

    RecipientSlot(ChatMember member, int checksum, int length) {
        this.member = member;
        this.checksum = checksum;
        this.length = length;
    }
}
