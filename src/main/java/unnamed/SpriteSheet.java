/*
 * Loads sprite data by id through MediaUtils and parses it in sequence into a sheet image, two
 * layer images, a per-frame bit mask and frame tables. Accessors index the arrays directly. If
 * loading or parsing throws, the constructor stops there and the remaining fields stay unset.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   public int spriteId;
   public Image sheet;
   public int rowCount;
   public int frameCount;
   public int offsetX;
   private byte[] frameData;
   private byte[] frameKinds;
   private byte[][] frameBlocks;
   private byte[] frameMask;
   public Image[] layers = new Image[2];

   public SpriteSheet(int id) {
      this.spriteId = id;

      try {
         byte[] data = MediaUtils.loadGlobalData(this.spriteId);
         this.parse(this.spriteId, data);
      } catch (Exception e) {
         ;
      }
   }

   public final byte frameDataAt(int index) {
      return this.frameData[index];
   }

   public final byte frameKindAt(int index) {
      return this.frameKinds[index];
   }

   public final byte[] blockAt(int index) {
      return this.frameBlocks[index];
   }

   public final byte maskAt(int index) {
      return this.frameMask[index];
   }

   private void parse(int id, byte[] data) throws IOException {
      int imageLength = MediaUtils.transferInt(0, data, 0, 2, false);
      this.sheet = MediaUtils.createImageFromBytes(0, id, data, 2, imageLength, true);
      int pos = 2 + imageLength;
      // Each row is 8 pixels high, and 32 rows are excluded from the count.
      this.rowCount = this.sheet.getHeight() / 8;
      this.rowCount -= 32;
      int skipLength = MediaUtils.transferInt(0, data, pos, 2, false);
      pos += 2;
      this.layers[0] = Image.createImage("/w0.png");
      this.layers[1] = Image.createImage("/w1.png");
      // Skips a block whose 2-byte length was read first.
      pos += skipLength;
      this.offsetX = MediaUtils.transferInt(0, data, pos, 2, false);
      pos += 2;
      this.frameCount = this.offsetX + MediaUtils.transferInt(0, data, pos, 2, false);
      pos += 2;
      int extraCount = MediaUtils.transferInt(0, data, pos, 2, false);
      pos += 2;
      // one bit per frame
      this.frameMask = new byte[(this.frameCount + extraCount + 7) / 8];
      System.arraycopy(data, pos, this.frameMask, 0, this.frameMask.length);
      pos += this.frameMask.length;
      int count;
      // A 1-byte count gives count*4 bytes of frame data.
      this.frameData = new byte[(count = MediaUtils.transferInt(0, data, pos++, 1, false)) * 4];
      System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
      pos += this.frameData.length;
      this.frameBlocks = new byte[count = MediaUtils.transferInt(0, data, pos++, 1, false)][];
      this.frameKinds = new byte[count];

      for(int i = 0; i < count; ++i) {
         int blockSize = MediaUtils.transferInt(0, data, pos, 1, false);
         ++pos;
         // writes the block size into frameKinds[i]
         MediaUtils.transferInt(blockSize, this.frameKinds, i, 1, true);
         // Each block copies size*4 + 1 bytes, so size 3 reads 13; pos advances past each block in
         // turn.
         this.frameBlocks[i] = new byte[blockSize * 4 + 1];
         System.arraycopy(data, pos, this.frameBlocks[i], 0, this.frameBlocks[i].length);
         pos += this.frameBlocks[i].length;
      }

   }
}
