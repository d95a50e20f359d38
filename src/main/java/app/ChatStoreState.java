package app;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * Snapshot of a store: version, flags, four timestamps and three maps. The maps are kept as
 * passed, not copied, so whoever built them still shares them.
 */
final class ChatStoreState {
    final int version;
    final int flags;
    final long createdAt;
    final long updatedAt;
    final long lastSeenAt;
    final long expiresAt;
    final Object2ObjectOpenHashMap<String, LongArrayList> messagesByKey;
    final Long2IntOpenHashMap indexByMessageId;
    final Int2LongOpenHashMap timestampsByUser;

    ChatStoreState(int version, int flags, long createdAt, long updatedAt, long lastSeenAt, long expiresAt, Object2ObjectOpenHashMap<String, LongArrayList> messagesByKey, Long2IntOpenHashMap indexByMessageId, Int2LongOpenHashMap timestampsByUser) {
        this.version = version;
        this.flags = flags;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lastSeenAt = lastSeenAt;
        this.expiresAt = expiresAt;
        this.messagesByKey = messagesByKey;
        this.indexByMessageId = indexByMessageId;
        this.timestampsByUser = timestampsByUser;
    }
}
