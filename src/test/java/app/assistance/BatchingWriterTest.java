package app.assistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.variant.BlockType;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

/**
 * Tests for BatchingWriter: each block goes out in a MessageEnvelope carrying request id 33, held
 * back until eight writes, a flush, or an unwritable channel.
 */
class BatchingWriterTest {
    private final EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
    private final BatchingWriter writer = new BatchingWriter(channel.pipeline().firstContext(), 33);
    private final DirectContentBlock block = new DirectContentBlock(new byte[] {1, 2, 3, 4}, BlockType.WDL, null);

    @Test
    void flushesEnvelopesAfterEightWrites() {
        // Seven writes stay buffered, and the eighth sends all eight.
        for (int i = 0; i < 7; i++) {
            writer.write(block);
        }
        assertNull(channel.readOutbound());

        writer.write(block);
        for (int i = 0; i < 8; i++) {
            MessageEnvelope envelope = channel.readOutbound();
            assertEquals(33, envelope.getRequestId());
            assertSame(block, envelope.getPayload());
        }
        writer.write(block);
        writer.flush();
        assertSame(block, ((MessageEnvelope) channel.readOutbound()).getPayload());
    }

    @Test
    void flushesAtOnceWhenTheChannelIsUnwritable() {
        // Clearing user-defined writability bit 1 makes the channel unwritable, so a single write
        // goes out at once.
        channel.unsafe().outboundBuffer().setUserDefinedWritability(1, false);
        writer.write(block);
        assertSame(block, ((MessageEnvelope) channel.readOutbound()).getPayload());
    }
}
