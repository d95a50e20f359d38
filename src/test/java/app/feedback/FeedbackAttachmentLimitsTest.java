package app.feedback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import CommonLibrary.Serialization.SerializationBoundsException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedbackAttachmentLimitsTest {

    private static FeedbackAttachment attachment(int length) {
        return new FeedbackAttachment(length, new byte[length]);
    }

    @Test
    void totalLengthCountsNullsButNotTheirBytes() {
        // Ten entries whose lengths add to 3 + 0 + 0 + 7 = 10. Nulls add no bytes but still count
        // as entries, so adding an eleventh entry, even a null, is refused.
        List<FeedbackAttachment> attachments = new ArrayList<>(Arrays.asList(attachment(3), null, new FeedbackAttachment(0, null)));
        attachments.addAll(Collections.nCopies(7, attachment(1)));
        assertEquals(10, FeedbackAttachmentLimits.totalLength(attachments));

        attachments.add(null);
        assertThrows(SerializationBoundsException.class, () -> FeedbackAttachmentLimits.totalLength(attachments));
        // One full-size attachment plus one of 3 MiB + 1 bytes goes over the total limit. A
        // negative length is refused as well.
        assertThrows(SerializationBoundsException.class, () -> FeedbackAttachmentLimits.totalLength(
                List.of(attachment(FeedbackAttachmentLimits.MAX_ATTACHMENT_LENGTH), attachment(3 * 1024 * 1024 + 1))));
        assertThrows(SerializationBoundsException.class, () -> FeedbackAttachmentLimits.addLength(0, -1));
    }

    /**
     * Wire layout: declared size, then length, then the content bytes.
     */
    private static ByteBuf wire(int declaredSize, int length, byte[] content) {
        return Unpooled.buffer().writeInt(declaredSize).writeInt(length).writeBytes(content);
    }

    @Test
    void readsAnAttachmentWithinItsBounds() {
        byte[] content = {1, 2, 3};
        assertArrayEquals(content, FeedbackAttachment.read(wire(3, 3, content)).content());

        // Refused: a zero size, a declared size that differs from the length, and one byte over
        // MAX_ATTACHMENT_LENGTH.
        assertThrows(SerializationBoundsException.class, () -> FeedbackAttachment.read(wire(0, 0, new byte[0])));
        assertThrows(SerializationBoundsException.class, () -> FeedbackAttachment.read(wire(4, 3, content)));
        int oversized = FeedbackAttachmentLimits.MAX_ATTACHMENT_LENGTH + 1;
        assertThrows(SerializationBoundsException.class, () -> FeedbackAttachment.read(wire(oversized, oversized, new byte[oversized])));
    }
}
