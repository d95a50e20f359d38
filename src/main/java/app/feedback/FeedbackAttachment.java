package app.feedback;

import io.netty.buffer.ByteBuf;

/**
 * A feedback attachment as it comes off the wire: its declared size, then its length-prefixed content.
 */
public record FeedbackAttachment(int declaredSize, byte[] content) {

	public static FeedbackAttachment read(ByteBuf buf) {
		// The size comes first on the wire, but it is checked only after the content is read.
		int declaredSize = buf.readInt();
		byte[] content = FeedbackAttachmentLimits.readAttachment(buf);
		FeedbackAttachmentLimits.checkDeclaredSize(declaredSize, content.length);
		return new FeedbackAttachment(declaredSize, content);
	}
}
