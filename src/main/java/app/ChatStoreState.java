package app;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * A checkpoint of a store: its checkpoint slot and data slot, generation, version, committed length,
 * live bytes and three index maps. The maps are kept as passed, not copied, so whoever built them
 * still shares them.
 */
final class ChatStoreState {
    final int checkpointSlot;
    final int dataSlot;
    final long generation;
    final long version;
    final long committedLength;
    final long liveBytes;
    final Object2ObjectOpenHashMap<String, LongArrayList> index;
    final Long2IntOpenHashMap checksums;
    final Int2LongOpenHashMap idOffsets;

    ChatStoreState(int checkpointSlot, int dataSlot, long generation, long version, long committedLength, long liveBytes, Object2ObjectOpenHashMap<String, LongArrayList> index, Long2IntOpenHashMap checksums, Int2LongOpenHashMap idOffsets) {
        this.checkpointSlot = checkpointSlot;
        this.dataSlot = dataSlot;
        this.generation = generation;
        this.version = version;
        this.committedLength = committedLength;
        this.liveBytes = liveBytes;
        this.index = index;
        this.checksums = checksums;
        this.idOffsets = idOffsets;
    }
}
