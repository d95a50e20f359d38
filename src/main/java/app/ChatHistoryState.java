package app;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * Holds a projected index (references per key, checksums per reference, reference per id), its live
 * bytes and the bytes a snapshot appends. The constructor stores the given maps as they are, so the
 * caller and this object share them.
 */
final class ChatHistoryState {
    final Object2ObjectOpenHashMap<String, LongArrayList> index;
    final Long2IntOpenHashMap checksums;
    final Int2LongOpenHashMap idOffsets;
    final long liveBytes;
    final long appendBytes;

    ChatHistoryState(Object2ObjectOpenHashMap<String, LongArrayList> index, Long2IntOpenHashMap checksums, Int2LongOpenHashMap idOffsets, long liveBytes, long appendBytes) {
        this.index = index;
        this.checksums = checksums;
        this.idOffsets = idOffsets;
        this.liveBytes = liveBytes;
        this.appendBytes = appendBytes;
    }
}
