package app.assistance;

import app.variant.BlockType;
import io.netty.buffer.ByteBuf;

import java.util.HexFormat;

/**
 * Received content block: the block's hash bytes, its block type and a buffer
 * over the block data. Receive-side only; it is never serialized.
 */
public final class DirectContentBlock implements CommonLibrary.Serialization.StreamMessage {
	
	/**
	 * Kept as given and not copied here; getBytes returns this same array.
	 */
	private final byte[] hashBytes;
	private final BlockType blockType;
	/**
	 * May be null, in which case readableLength reports 0.
	 */
	private final ByteBuf decompressedBuf;
	
	public DirectContentBlock(byte[] hashBytes, BlockType blockType, ByteBuf decompressedBuf) {
		this.hashBytes = hashBytes;
		this.blockType = blockType;
		this.decompressedBuf = decompressedBuf;
	}
	
	public byte[] getBytes() {
		return this.hashBytes;
	}
	
	public BlockType getBlockType() {
		return this.blockType;
	}
	
	/** The buffer holding the block data, may be {@code null}. */
	public ByteBuf getBuffer() {
		return this.decompressedBuf;
	}
	
	/** Number of readable bytes in the buffer, or 0 when there is no buffer. */
	public int readableLength() {
		return this.decompressedBuf == null ? 0 : this.decompressedBuf.readableBytes();
	}
	
	@Override
	public void write(ByteBuf write) {
		throw new UnsupportedOperationException(
				"ContentBlockStreamItemDirectResponse is a receive-side decoder type — never serialized"
		);
	}
	
	@Override
	public int serializedSize() {
		// Receive-side only; never size-queried.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		// Only the first four hash bytes are shown, which is eight hex characters. A shorter hash
		// is shown whole, and a null hash throws here.
		String hashHex = this.hashBytes.length >= 4
				? HexFormat.of().formatHex(this.hashBytes, 0, 4)
				: HexFormat.of().formatHex(this.hashBytes);
		return "ContentBlockStreamItemDirect[" + hashHex
				+ ", " + this.blockType
				+ ", " + this.readableLength() + " bytes]";
	}
}
