package app.net.responses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import CommonLibrary.Serialization.MessageRegistry;
import CommonLibrary.crypto.EncryptionMode;

import io.netty.buffer.Unpooled;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ResponseRegistryTest {

    @Test
    void findsEachResponseUnderItsIdAndMode() {
        ResponseRegistry registry = new ResponseRegistry();
        // Every id from 0 to 67 is registered except 15. Only 0, 1, 2 and 60 are unencrypted. Each
        // entry must also be found by its type and must decode an empty buffer to its own type.
        for (short id = 0; id <= 67; id++) {
            MessageRegistry.Entry entry = registry.entry(id);
            if (id == 15) {
                assertNull(entry);
                continue;
            }
            assertEquals(Set.of(0, 1, 2, 60).contains((int) id) ? EncryptionMode.UNENCRYPTED : EncryptionMode.SYMMETRICAL, entry.mode());
            assertEquals(entry, registry.entry(entry.type()));
            assertInstanceOf(entry.type(), entry.decoder().apply(Unpooled.EMPTY_BUFFER));
        }
        assertEquals(AccountDeletedResponse.class, registry.entry((short) 65).type());
    }
}
