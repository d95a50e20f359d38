package app.assistance;

import io.netty.util.collection.IntObjectHashMap;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Pending response futures keyed by request id, guarded by a lock.
 */
final class PendingRegistry {
	/**
	 * Hold this lock for every access to pending, since Netty's IntObjectHashMap does no
	 * synchronization of its own.
	 */
	final ReentrantLock lock = new ReentrantLock();
	final IntObjectHashMap<ResponseFuture> pending = new IntObjectHashMap<>(8);
}
