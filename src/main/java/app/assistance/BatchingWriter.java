package app.assistance;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

/**
 * Batches writes and flushes periodically for better streaming performance.
 * <p>
 * Instead of flushing after every write, this writer batches writes and
 * flushes after a fixed number of writes or when the channel becomes
 * unwritable.
 */
public final class BatchingWriter {

    /**
     * A flush happens on the eighth write since the last flush, so at most seven queued envelopes
     * wait in the pipeline unflushed.
     */
    private static final int FLUSH_BATCH_SIZE = 8;
    /**
     * Maximum time to wait for the channel to become writable again (50 ms).
     */
    private static final long WRITABILITY_TIMEOUT_NANOS = 50_000_000L;  // 50ms

    private final ChannelHandlerContext context;
    private final int requestId;
    private int pendingWrites;

    /**
     * Creates a batching writer for streaming operations.
     *
     * @param context   the channel handler context from handler callback
     * @param requestId the request ID put on every written envelope
     */
    public BatchingWriter(ChannelHandlerContext context, int requestId) {
        this.context = context;
        this.requestId = requestId;
        this.pendingWrites = 0;
    }

    /**
     * Writes a streaming message to the channel, wrapped in an envelope.
     * <p>
     * Flushes periodically rather than after every write.
     *
     * @param message the message to write
     * @return the channel future for the write operation
     */
    public ChannelFuture write(CommonLibrary.Serialization.StreamMessage message) {
        return writeMessage(message);
    }

    /**
     * Internal write implementation used by streaming messages.
     */
    private ChannelFuture writeMessage(CommonLibrary.Serialization.Message message) {
        MessageEnvelope envelope = new MessageEnvelope(requestId, message);

        // The envelope is queued before anything else, so the returned future belongs to this
        // write even if the flush or wait below throws.
        ChannelFuture future = context.write(envelope);
        try {
            pendingWrites++;

            // Flush when the batch is full or the channel is no longer writable.
            boolean channelWritable = context.channel().isWritable();
            // Writability is read after queuing this envelope, so the write that fills the
            // outbound buffer is the one that forces the flush.
            if(pendingWrites >= FLUSH_BATCH_SIZE || !channelWritable) {
                context.flush();
                pendingWrites = 0;
                // Await writability if unwritable after flush
                if(!channelWritable) {
                    // This blocks the calling thread for up to 50 ms. It runs after the flush so
                    // the queued data can start draining first.
                    awaitWritable();
                }
            }
        } catch(Throwable t) {
            // Close the channel if flushing or waiting fails.
            try {
                // Any failure in flushing or waiting closes the channel. The write future is still
                // returned and reports only the write itself.
                context.close();
            } catch(Throwable closeError) {
                // Best-effort close
            }
        }
        return future;
    }

    /**
     * Waits, bounded by the timeout, until the channel is writable.
     */
    private void awaitWritable() {
        WritabilitySignal signal = WritabilitySignal.of(context.channel());
        signal.awaitWritable(context.channel(), WRITABILITY_TIMEOUT_NANOS);
    }

    /**
     * Forces a flush of all pending writes.
     */
    public void flush() {
        // Nothing is flushed when no write happened since the last flush, including right after an
        // automatic batch flush.
        if(pendingWrites > 0) {
            context.flush();
            pendingWrites = 0;
        }
    }

    /**
     * Checks if the channel is writable.
     *
     * @return true if the channel can accept more data
     */
    public boolean isWritable() {
        return context.channel().isWritable();
    }

    /**
     * Gets the underlying channel handler context.
     */
    public ChannelHandlerContext getContext() {
        return context;
    }

    /**
     * Gets the request ID for correlation.
     */
    public int getRequestId() {
        return requestId;
    }
}
