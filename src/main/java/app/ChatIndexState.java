package app;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

/**
 * Bundles an epoch with three maps. The maps are stored by reference, so later changes through any
 * holder are visible to all.
 */
final class ChatIndexState {
    final long epoch;
    final Object2ObjectOpenHashMap<String, LongArrayList> lists;
    final Long2IntOpenHashMap indexes;
    final Int2LongOpenHashMap times;

    ChatIndexState(long epoch, Object2ObjectOpenHashMap<String, LongArrayList> lists, Long2IntOpenHashMap indexes, Int2LongOpenHashMap times) {
        this.epoch = epoch;
        this.lists = lists;
        this.indexes = indexes;
        this.times = times;
    }
}
