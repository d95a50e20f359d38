package app;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * Holds per-key lists of longs, a long-to-int index, an int-to-long map and two timestamps. The
 * constructor stores the given maps as they are, so the caller and this object share them.
 */
final class ChatHistoryState {
    final Object2ObjectOpenHashMap<String, LongArrayList> entriesByKey;
    final Long2IntOpenHashMap indexByMessageId;
    final Int2LongOpenHashMap timestampsByUser;
    final long createdAt;
    final long updatedAt;

    ChatHistoryState(Object2ObjectOpenHashMap<String, LongArrayList> entriesByKey, Long2IntOpenHashMap indexByMessageId, Int2LongOpenHashMap timestampsByUser, long createdAt, long updatedAt) {
        this.entriesByKey = entriesByKey;
        this.indexByMessageId = indexByMessageId;
        this.timestampsByUser = timestampsByUser;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
