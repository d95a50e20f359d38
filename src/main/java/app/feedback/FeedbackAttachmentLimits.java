/*
 * Wire limits for feedback attachment bytes: one attachment may be 1 byte to 5 MiB, and a
 * collection may hold at most 10 entries and 8 MiB in all. readAttachment reads a length prefix,
 * checks it with checkLength, then copies exactly that many bytes. totalLength sums content sizes
 * through addLength.
 */
package app.feedback;

import CommonLibrary.Serialization.BoundsChecking;
import CommonLibrary.Serialization.ByteBufReader;
import CommonLibrary.Serialization.LengthBounds;
import CommonLibrary.Serialization.SerializationBoundsException;

import io.netty.buffer.ByteBuf;

/**
 * Wire bounds for feedback attachments.
 */
public final class FeedbackAttachmentLimits {

	public static final int MIN_LENGTH = 1;
	public static final int MAX_ATTACHMENT_LENGTH = 5 * 1024 * 1024;
	public static final int MAX_ATTACHMENT_COUNT = 10;
	public static final int MAX_TOTAL_LENGTH = 8 * 1024 * 1024;

	private FeedbackAttachmentLimits() {
	}

	static byte[] readAttachment(ByteBuf buf) {
		int length = ByteBufReader.readLength(buf);
		// Checked before allocating, so an out-of-range prefix throws rather than sizing the
		// array.
		checkLength(length, "feedback attachment byte[]");
		byte[] bytes = new byte[length];
		buf.readBytes(bytes);
		return bytes;
	}

	static void checkLength(int length, String name) {
		LengthBounds.check(length, MAX_ATTACHMENT_LENGTH, name);
		// This lower-bound test runs only when BoundsChecking is enabled, as does the size match
		// in checkDeclaredSize.
		if (BoundsChecking.isEnabled() && length < MIN_LENGTH) {
			throw new SerializationBoundsException(name + " length " + length + " is below wire bounds [" + MIN_LENGTH + ", " + MAX_ATTACHMENT_LENGTH + "]");
		}
	}

	static void checkDeclaredSize(int declaredSize, int contentLength) {
		if (BoundsChecking.isEnabled() && declaredSize != contentLength) {
			throw new SerializationBoundsException("feedback attachment declared size " + declaredSize + " does not match content length " + contentLength);
		}
	}

	public static long totalLength(Iterable<FeedbackAttachment> attachments) {
		if (attachments == null) return 0;

		long total = 0;
		int count = 0;

		for (FeedbackAttachment attachment : attachments) {
			count++;
			// Counted before the null check, so null entries still use up the cap; the eleventh
			// element throws.
			if (count > MAX_ATTACHMENT_COUNT) {
				throw new SerializationBoundsException("feedback attachment count " + count + " exceeds bounds [0, " + MAX_ATTACHMENT_COUNT + "]");
			}

			if (attachment == null || attachment.content() == null) {
				continue;
			}

			total = addLength(total, attachment.content().length);
		}

		return total;
	}

	public static long addLength(long total, int length) {
		if (total < 0 || length < 0) {
			throw new SerializationBoundsException("feedback attachment aggregate contains a negative length");
		}

		// The subtraction keeps the test from overflowing: a total of 6 MiB plus a length of 3 MiB
		// gives 3 > 8 - 6 = 2 MiB, so it throws.
		if (length > MAX_TOTAL_LENGTH - total) {
			throw new SerializationBoundsException("feedback attachment total " + (total + length) + " exceeds bounds [0, " + MAX_TOTAL_LENGTH + "]");
		}

		return total + length;
	}

}
