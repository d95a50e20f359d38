package app.update;

/**
 * One stored content record of a user-content store.
 */
public record ChatMember(int id, String userName, String content, String context, int contextType, int flags) {
}
