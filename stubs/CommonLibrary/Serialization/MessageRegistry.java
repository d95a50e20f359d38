// Stand-in for the CommonLibrary type of this name, which cannot be had; written from this project's callers.
package CommonLibrary.Serialization;

import CommonLibrary.crypto.EncryptionMode;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Message classes by wire id, each with its encryption mode, flag, executor pool and decoder. An id or
 * a class is registered once.
 */
public class MessageRegistry {

	/** What a codec needs of one registered message class; {@code pool} is null when none was named. */
	public record Entry(Class<? extends Message> type, short id, EncryptionMode mode, boolean flag,
	                    ExecutorPool pool, Function<ByteBuf, ? extends Message> decoder) {
	}

	private final String name;
	private final Map<Short, Entry> byId = new HashMap<>();
	private final Map<Class<?>, Entry> byType = new HashMap<>();

	public MessageRegistry(String name) {
		this.name = name;
	}

	protected <T extends Message> void register(Class<T> type, short id, EncryptionMode mode, boolean flag,
	                                            Function<ByteBuf, T> decoder) {
		register(type, id, mode, flag, null, decoder);
	}

	protected <T extends Message> void register(Class<T> type, short id, EncryptionMode mode, boolean flag,
	                                            ExecutorPool pool, Function<ByteBuf, T> decoder) {
		if (byId.containsKey(id) || byType.containsKey(type)) {
			throw new IllegalStateException(name + ": id " + id + " or " + type.getName() + " is already registered");
		}
		Entry entry = new Entry(type, id, mode, flag, pool, decoder);
		byId.put(id, entry);
		byType.put(type, entry);
	}

	/** The entry registered under a wire id, or null. */
	public Entry entry(short id) {
		return byId.get(id);
	}

	/** The entry of a message class, or null. */
	public Entry entry(Class<?> type) {
		return byType.get(type);
	}
}
