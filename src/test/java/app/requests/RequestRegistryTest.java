package app.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import CommonLibrary.Serialization.ExecutorPool;
import CommonLibrary.Serialization.MessageRegistry;
import CommonLibrary.crypto.EncryptionMode;
import CommonLibrary.protocol.common.UnencryptedRequest1;

import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class RequestRegistryTest {

    /**
     * The expected entry reuses the actual decoder, since a separately built decoder would not
     * compare equal. Every other field, including the flag and pool, must match.
     */
    private static void assertEntry(MessageRegistry registry, Class<?> type, int id, EncryptionMode mode, boolean flag, ExecutorPool pool) {
        MessageRegistry.Entry entry = registry.entry((short) id);
        assertEquals(new MessageRegistry.Entry(type.asSubclass(CommonLibrary.Serialization.Message.class), (short) id, mode, flag, pool, entry.decoder()), entry);
        assertEquals(entry, registry.entry(type));
        assertInstanceOf(type, entry.decoder().apply(Unpooled.EMPTY_BUFFER));
    }

    @Test
    void findsEachRequestUnderItsRegistration() {
        RequestRegistry registry = new RequestRegistry();
        // The samples cover each mode, flag and pool combination used, including no pool.
        assertEntry(registry, UnencryptedRequest1.class, 1, EncryptionMode.UNENCRYPTED, false, null);
        assertEntry(registry, UnauthenticatedRequest46.class, 46, EncryptionMode.SYMMETRICAL, false, ExecutorPool.UNAUTHENTICATED_POOL);
        assertEntry(registry, Request6.class, 6, EncryptionMode.SYMMETRICAL, false, null);
        assertEntry(registry, EmptyLookupRequest.class, 48, EncryptionMode.SYMMETRICAL, true, null);
        assertEntry(registry, BlockingIoRequest65.class, 65, EncryptionMode.SYMMETRICAL, true, ExecutorPool.BLOCKING_IO);
        assertEntry(registry, AdminRequest119.class, 119, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL);
        assertEntry(registry, app.requests.admin.AdminRequest125.class, 125, EncryptionMode.SYMMETRICAL, true, ExecutorPool.ADMIN_POOL);
        // Id 12 has no request.
        assertNull(registry.entry((short) 12));
    }
}
