package app.update;

import java.util.List;

/**
 * A change to a user-content store: the content to write, the ids to delete, and the version after it.
 */
public record ChatSnapshot(long version, List<ChatMember> content, List<Integer> deletedIds) {
}
