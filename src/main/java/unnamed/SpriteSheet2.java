/*
 * Builds a sprite sheet from one global data chunk: a 2-byte length, the embedded image bytes,
 * then frame groups. Each group is a column of a given width whose frames stack downward, and each
 * frame is packed into 16 bytes. Those bytes hold x and y (2 bytes each), width and height (1 byte
 * each), then two 5-byte point entries at offsets 6 and 11, each a tag byte and signed 16-bit dx
 * and dy, with tag 3 meaning empty. The draw, fill and anchor methods read and edit that flat
 * table at frameIndex*16. When a palette index is given, injectPaletteChunk rewrites the image's
 * PLTE chunk and its CRC, via crc32, before the image is created.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Combined sprite sheet and frame data loader.
 * Loads packed frame data from a global chunk, loads the sprite sheet image,
 * and provides frame rendering and access.
 */
public final class SpriteSheet2 {

	private Image image;
	private byte[] frameData;

	public SpriteSheet2(int imageIndex, final int paletteIndex, boolean cached)
	{
		try {
			final byte[][][] frames;
			int dataOff = 0;
			int offset = 0;
			byte[] data = null;

			data = MediaUtils.loadGlobalData(imageIndex);

			// Load image
			int chunkLength = MediaUtils.transferInt(0, data, offset + dataOff, 2,
					false);
			dataOff += 2;
			// The palette is patched in the raw bytes before createImageFromBytes decodes them.
			if (paletteIndex != 0)
				injectPaletteChunk(data, offset + dataOff, paletteIndex);
			image = MediaUtils.createImageFromBytes(paletteIndex,imageIndex, data, offset + dataOff,
					chunkLength, cached);
			dataOff += chunkLength;
			
			// Load animation frame data
			frames = new byte[MediaUtils.transferInt(0, data, dataOff++, 1, false)][][];
			int numFrames = 0;
			int imgX = 0;
			int imgY;
			for (int f = 0; f < frames.length; f++) {
				int imgW = MediaUtils.transferInt(0, data, dataOff++, 1, false);
				int frameCount = MediaUtils.transferInt(0, data, dataOff++, 1, false);
				frames[f] = new byte[frameCount][16];
				imgY = 0;
				for (int i = 0; i < frameCount; i++) {
					int imgH = MediaUtils.transferInt(0, data, dataOff++, 1, false);
					int ptOff = MediaUtils.transferInt(0, data, dataOff++, 1, false);
					byte[] frameBuf = frames[f][i];
					MediaUtils.transferInt(imgX, frameBuf, 0, 2, true);
					MediaUtils.transferInt(imgY, frameBuf, 2, 2, true);
					MediaUtils.transferInt(imgW, frameBuf, 4, 1, true);
					MediaUtils.transferInt(imgH, frameBuf, 5, 1, true);
					for (int b = 0; b < 2; b++) {
						byte code = 3;
						short dx = 0;
						short dy = 0;
						// ptOff is the frame's point count. Only the first two points are kept,
						// and missing ones are stored with tag 3 and a zero point.
						if (ptOff > b) {
							code = data[dataOff++];
							dx = (short) MediaUtils.transferInt(0, data, dataOff,
									2, false);
							dataOff += 2;
							dy = (short) MediaUtils.transferInt(0, data, dataOff,
									2, false);
							dataOff += 2;
						}
						int idx = 6 + b * 5;
						frameBuf[idx++] = code;
						MediaUtils.transferInt(dx, frameBuf, idx, 2, true);
						idx += 2;
						MediaUtils.transferInt(dy, frameBuf, idx, 2, true);
					}
					// Points beyond the second are skipped at three bytes each.
					dataOff += Math.max(0, ptOff - 2) * 3;
					imgY += imgH;
					numFrames++;
				}
				imgX += imgW;
			}

			// Flatten all frames
			frameData = new byte[numFrames * 16];
			int dstOff = 0;
			for (int f = 0; f < frames.length; f++) {
				for (int i = 0; i < frames[f].length; i++) {
					System.arraycopy(frames[f][i], 0, frameData, dstOff, 16);
					dstOff += 16;
				}
			}

			return;
		} catch (final Exception imageReadException) {
			throw new RuntimeException();
		}
	}
	
	/* Replaces the PLTE chunk data of the embedded PNG with the given palette and rewrites its CRC */
	public static final boolean injectPaletteChunk(byte[] imageData, int offset, int paletteId)
	{
		final byte[] palData;
		try
		{
			palData = MediaUtils.loadGlobalData(paletteId);
		}
		catch(Exception e)
		{
			return false;
		}
		// The entry count is palData[3]+1, with three bytes per entry, so 15 there gives 48 bytes.
		// The copy is capped at the chunk's own length.
		final int paletteSize = (palData[3] & 0xFF) + 1;
		int chunkStart = offset;
		// These 33 bytes are the 8-byte PNG signature plus the 25-byte IHDR chunk.
		chunkStart += 33;// skip over PNG header
		for(int i=chunkStart;i<imageData.length-12;i++)
		{
			if(imageData[i]!='P') continue;
			if(imageData[i+1]!='L') continue;
			if(imageData[i+2]!='T') continue;
			if(imageData[i+3]!='E') continue;
			
			// The chunk length sits in the four bytes before the type; only its low two bytes are
			// read.
			final int destLengthPadded = (imageData[i-1]&0xFF)+((imageData[i-2]&0xFF)<<8);
			final int destPaletteSize = Math.min(paletteSize*3,destLengthPadded);
			System.arraycopy(palData, 4, imageData, i+4, destPaletteSize);
			// The PNG CRC covers the type and data, hence length+4 bytes starting at the type. It
			// is written big-endian right after the data.
			final long crc = crc32(imageData,i,destLengthPadded+4);
			int crcPos = i + destLengthPadded+4;
			imageData[crcPos++]=(byte)(crc>>24);
			imageData[crcPos++]=(byte)(crc>>16);
			imageData[crcPos++]=(byte)(crc>>8);
			imageData[crcPos]=(byte)(crc>>0);
			return true;
		}
		// False when the palette cannot be loaded or no PLTE chunk follows.
		return false;
	}

	public final int frameWidth(final int frameIndex) {
		return MediaUtils.transferInt(0, frameData, frameIndex * 16 + 4, 1, false);
	}

	public final int frameHeight(final int frameIndex) {
		return MediaUtils.transferInt(0, frameData, frameIndex * 16 + 5, 1, false);
	}

	public final int[] getFrameAnchor(final int frameIndex) {
		return findEntryPoint(frameIndex, false, 0);
	}

	public final int getFrameCount() {
		return frameData.length / 16;
	}

	/**
	 * With useOffset, the first point entry (after its tag byte) is subtracted, so that point
	 * lands on x,y before the anchor is applied.
	 */
	public final void drawFrame(final Graphics g, final int frameIdx,
			int x, int y, final boolean useOffset, final int anchor) {
		int imgX;
		int imgY;
		int imgW;
		int imgH;
		int i = frameIdx * 16;
		imgX = (frameData[i++] << 8) | (frameData[i++] & 0xff);
		imgY = (frameData[i++] << 8) | (frameData[i++] & 0xff);
		imgW = frameData[i++] & 0xff;
		imgH = frameData[i++] & 0xff;
		if (useOffset) {
			i++;
			short offX = (short) ((frameData[i++] << 8) | (frameData[i++] & 0xff));
			short offY = (short) ((frameData[i++] << 8) | (frameData[i] & 0xff));
			x -= offX;
			y -= offY;
		}
		g.drawRegion(image, imgX, imgY, imgW, imgH, 0, x, y, anchor);
	}

	/**
	 * Skips frames whose header lies past the table or whose rectangle falls outside the image.
	 * Mirroring measures the x anchor from the right edge: width 20 and offX 5 give 14.
	 */
	public final void fillFrameRect(final TreeNode node,
			final int frameIdx, final boolean mirror)
			throws ArrayIndexOutOfBoundsException {
		int imgX;
		int imgY;
		int imgW;
		int imgH;
		int i = frameIdx * 16;
		if (i + 5 >= frameData.length) {
			return;
		}
		imgX = (frameData[i++] << 8) | (frameData[i++] & 0xff);
		imgY = (frameData[i++] << 8) | (frameData[i++] & 0xff);
		imgW = frameData[i++] & 0xff;
		imgH = frameData[i++] & 0xff;
		if (imgX < 0 || imgY < 0 || imgX + imgW > image.getWidth()
				|| imgY + imgH > image.getHeight()) {
			return;
		}
		i++;
		short offX = (short) ((frameData[i++] << 8) | (frameData[i++] & 0xff));
		short offY = (short) ((frameData[i++] << 8) | (frameData[i] & 0xff));
		node.icon = image;
		node.srcX = imgX;
		node.flipped = mirror;
		if (mirror)
			node.anchorX = imgW - 1 - offX;
		else
			node.anchorX = offX;

		node.srcY = imgY;
		node.width = imgW;
		node.height = imgH;
		node.anchorY = offY;
	}

	/**
	 * Scans the two entries: unfiltered it takes the first whose tag is not 3, and filtered the
	 * first whose tag equals key. If none matches, the result is (0,0).
	 */
	private int[] findEntryPoint(final int frameIndex, boolean filter, int key) {
		final int[] pt = new int[2];
		boolean found = false;
		int readIdx = frameIndex * 16;
		readIdx += 6;
		int scanned = 0;
		while (!found && scanned < 2) {
			byte entryTag = frameData[readIdx];
			if (!filter && entryTag != 3 || filter && key == entryTag) {
				found = true;
				byte b1 = frameData[++readIdx];
				readIdx++;
				pt[0] = (b1 << 8)
						| (frameData[readIdx++] & 255);
				pt[1] = (frameData[readIdx++] << 8)
						| (frameData[readIdx++] & 255);
			} else {
				scanned++;
				readIdx += 5;
			}
		}
		if (!found) {
			pt[0] = 0;
			pt[1] = 0;
		}
		return pt;
	}

	/**
	 * Overwrites the point of the first entry tagged entryTag, returning false when neither entry
	 * matches.
	 */
	public final boolean setFrameAnchor(int frame, int entryTag, int[] pt) {
		boolean found = false;
		int scanned = 0;
		int i = frame * 16;
		i += 6;
		while (entryTag != frameData[i]) {
			if (++scanned >= 2)
				return found;
			i += 5;
		}
		i++;
		frameData[i++] = (byte) (pt[0] >> 8);
		frameData[i++] = (byte) pt[0];
		frameData[i++] = (byte) (pt[1] >> 8);
		frameData[i] = (byte) pt[1];
		return true;
	}

	private static long[] crcTable = null;
	/**
	 * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, as PNG uses, in a
	 * local array that is published at the end.
	 */
	public static final void buildCrcTable()
	{
		final long[] crcTable = new long[256];
		for (int n = 0; n < 256; n++) {
			long c = (long) n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0)
					c = 0xedb88320L ^ (c >> 1);
				else
					c = c >> 1;
			}
			crcTable[n] = c;
		}
		SpriteSheet2.crcTable = crcTable;
	}
	
	
	/**
	 * The table is built on first use. Returns the CRC-32 of length bytes starting at offset, as
	 * an int.
	 */
	public static final int crc32(final byte[] buf, final int offset, final int length){
		final long[] crcTable;
		if(SpriteSheet2.crcTable==null)
			buildCrcTable();
		crcTable = SpriteSheet2.crcTable;
		long c = 0xFFFFFFFFL;
		for (int i = offset; i < (offset+length); i++) {
			c = crcTable[(int) ((c ^ (buf[i]&255)) & 255)] ^ (c >> 8);
		}
		return (int)( c ^ 0xFFFFFFFFL );
	}

	
}
