package app;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * Bundles a data file length with the three index maps. The maps are stored by reference, so later
 * changes through any holder are visible to all.
 */
final class ChatIndexState {
    final long length;
    final Object2ObjectOpenHashMap<String, LongArrayList> index;
    final Long2IntOpenHashMap checksums;
    final Int2LongOpenHashMap idOffsets;

    ChatIndexState(long length, Object2ObjectOpenHashMap<String, LongArrayList> index, Long2IntOpenHashMap checksums, Int2LongOpenHashMap idOffsets) {
        this.length = length;
        this.index = index;
        this.checksums = checksums;
        this.idOffsets = idOffsets;
    }
}
