/*
 * Gathers static helpers for the rest of the program: image loading with caches keyed by name or
 * by bundle and item numbers, sound playback through MIDP players, resource reading with an
 * optional unpacking step, string formatting and splitting, and drawing plus conversion between
 * map tiles and screen points. Resources flow from getResourceStream through decodeStream in
 * openResource, and loadGlobalData then reads them fully and caches the bytes per index. Sound
 * needs loadSounds to fill the byte list before playSound builds players from it by index; the
 * player it starts is kept in currentPlayer, which stopSound and isPlaying also use. A queue of
 * pending sound ids is drained from an end-of-media listener, and all state sits in static fields
 * set up once when the class loads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaUtils
{
    /**
     * Shared generator behind randomInt; any caller may also draw from it directly.
     */
    public static Random random       = new Random();
    /**
     * When false, playSound still stops the current player but starts nothing new.
     */
    public static boolean soundEnabled    = true;
    /**
     * Sound file bytes in load order; createPlayer looks a sound id up here by position.
     */
    private static Vector midiData;
    private static Vector midiNames;
    private static Hashtable imageCache;
    private static Hashtable playerCache;
    /**
     * Images built from byte arrays, keyed by itemID + (bundleID << 16) as worked out in
     * createCachedImage.
     */
    private static Hashtable bitmapCache;
    private static Hashtable globalDataCache;
    private static Vector    soundQueue;
    private static Image simoleanIcon;
    public static Player     currentPlayer    = null;
    
    static {
        // The numbers are only initial capacities; every table grows as entries are added.
        MediaUtils.imageCache = new Hashtable(20);
        MediaUtils.playerCache = new Hashtable(20);
        MediaUtils.bitmapCache = new Hashtable(100);
        MediaUtils.globalDataCache = new Hashtable();
        MediaUtils.soundQueue = new Vector();
    }
    
    /**
     * Returns a cached image even when cacheImage is false, so the flag only decides whether a
     * fresh load is stored; tries the lower-case ".png" name first, then ".PNG", and gives null
     * when both throw.
     */
    public static final Image loadImage(final String resource, final Hashtable cache, final boolean cacheImage) {
        if (cache.containsKey(resource)) {
            return (Image)cache.get(resource);
        }
        Image image = null;
        try {
            image = Image.createImage("/" + resource + ".png");
            if (cacheImage) {
                cache.put(resource, image);
            }
        }
        catch (IOException e) {
            try {
                image = Image.createImage("/" + resource + ".PNG");
                if (cacheImage) {
                    cache.put(resource, image);
                }
            }
            catch (IOException ignored) {
                return null;
            }
        }
        return image;
    }
    
    public static final Image createCachedImage(final int bundleID, final int itemID, final byte[] data, final int offset, final int length, final Hashtable cache) {
        // Packs both ids into one int, e.g. bundle 3 and item 5 give 5 + 196608 = 196613; item ids
        // stay distinct per bundle while they fit in 16 bits.
        final int key = itemID + (bundleID << 16);
        if (cache.containsKey(new Integer(key))) {
            return (Image)cache.get(new Integer(key));
        }
        Image image = null;
        try {
            image = Image.createImage(data, offset, length);
            cache.put(new Integer(key), image);
        }
        catch (Exception ex) {
            image = null;
        }
        return image;
    }
    
    public static final Image createImageFromBytes(final int bundleID, final int itemID, final byte[] imgData, final int off, final int len, final boolean cached) {
        Image image = null;
        // Only the cached path shares bitmapCache; the uncached path builds a new image each call
        // and yields null on any exception.
        if (cached) {
            image = createCachedImage(bundleID, itemID, imgData, off, len, MediaUtils.bitmapCache);
        } else {
            try {
                image = Image.createImage(imgData, off, len);
            }
            catch (Exception ex) {}
        }
        return image;
    }
    
    public static final Image createBlankImage(final int width, final int height) {
        // MIDP makes a blank mutable image here, and a width or height of zero or less throws
        // IllegalArgumentException.
        return Image.createImage(width, height);
    }
    
    /**
     * Any exception from the Sprite constructor is turned into a null result; the other overload
     * lets exceptions through.
     */
    public static final Sprite createAnimation(final int bundleID, final byte[][] frames, final int interval, final int firstFrame, final int loopCount) {
        Sprite s = null;
        try {
            s = new Sprite(bundleID, frames, interval, firstFrame, loopCount);
        }
        catch (Exception ex) {
            s = null;
        }
        return s;
    }
    
    public static final Sprite createAnimation(final int seed, final SpriteSheet2 sprite, final int frame, final boolean useGlobalSheet, final int anchor) {
        return new Sprite(seed, sprite, frame, useGlobalSheet, anchor);
    }
    
    public static final Image loadImage(final String resource, final boolean cacheImage) {
        return loadImage(resource, MediaUtils.imageCache, cacheImage);
    }
    
    public static final int randomInt(final int max) {
        // Takes the remainder of the absolute random value; a max of zero throws
        // ArithmeticException.
        return Math.abs(MediaUtils.random.nextInt()) % max;
    }
    
    /**
     * Read all bytes from stream
     * @param is The stream to read from.
     * @return Bytes read.
     */
    public static final byte[] readFully(final InputStream is)
    throws IOException {
        
        // Each read fills a fresh 10240-byte chunk, and a short read is trimmed to its length,
        // because a stream may return fewer bytes at any time, not only at the end.
        byte[] buffer = new byte[10240];
        
        int totalLength = 0;
        int length = buffer.length;
        final Vector input = new Vector(100);
        
        // Loops until read returns -1; a read of 0 bytes stores nothing and simply reads again.
        while (length >= 0) {
            if ((length = is.read(buffer, 0, 10240)) > 0) {
                if (length < 10240) {
                    final byte[] temp = new byte[length];
                    System.arraycopy(buffer, 0, temp, 0, length);
                    buffer = temp;
                }
                input.addElement(buffer);
                buffer = new byte[10240];
                totalLength += length;
            }
        }
        
        final byte[] data = new byte[totalLength];
        // Copies chunks from last to first while counting pos down, e.g. 25000 bytes in chunks
        // 10240, 10240 and 4520 land at 20480, 10240 and 0.
        int pos = totalLength;
        for (int i = input.size() - 1; i >= 0; --i) {
            final byte[] buff = (byte[])input.elementAt(i);
            final int l = buff.length;
            System.arraycopy(buff, 0, data, pos -= l, l);
        }
        
        return data;
    }
    
    public static final void playSound(final int resID, final boolean wav, final int loopCount) {
        // a player that ended its sound may have closed itself: stopping it again would throw
        if (MediaUtils.currentPlayer != null && MediaUtils.currentPlayer.getState() != Player.CLOSED) {
            try {
                MediaUtils.currentPlayer.stop();
            }
            catch (MediaException e) {
                throw new RuntimeException(e.toString());
            }
            MediaUtils.currentPlayer.deallocate();
            MediaUtils.currentPlayer.close();
            MediaUtils.currentPlayer = null;
            System.gc();
        }
        // createPlayer may hand back a player from playerCache, so a player already STARTED is
        // left running and nothing new is started.
        final Player player = createPlayer(resID, wav, MediaUtils.playerCache);
        if (player == null || player.getState() == Player.STARTED || loopCount == 0 || !MediaUtils.soundEnabled) {
            if (player != null && player.getState() != Player.STARTED) {
                player.close();
            }
            return;
        }
        // A single-play MIDI sound gets a listener that, when its media ends, takes the oldest
        // queued id and plays it the same way, so queued sounds chain one after another.
        if (loopCount == 1 && !wav) {
            player.addPlayerListener(new PlayerListener() {
                public final void playerUpdate(final Player player, final String event, final Object data) {
                    if (event == PlayerListener.END_OF_MEDIA && !MediaUtils.getSoundQueue().isEmpty()) {
                        final int sound = (Integer)MediaUtils.getSoundQueue().firstElement();
                        MediaUtils.getSoundQueue().removeElementAt(0);
                        playSound(sound, false, 1);
                    }
                }
            });
            // The queue takes a new id only while something plays and at most three ids wait, so
            // it never holds more than four.
            if (isPlaying() && MediaUtils.soundQueue.size() <= 3) {
                MediaUtils.soundQueue.addElement(new Integer(resID));
            }
        }
        else {
            // Looping and WAV sounds instead stop and close every started player in the cache
            // before starting.
            final Enumeration enumeration = MediaUtils.playerCache.elements();
            while (enumeration.hasMoreElements()) {
                final Player p2 = (Player)enumeration.nextElement();
                if (p2.getState() == Player.STARTED) {
                    try {
                        p2.stop();
                        p2.deallocate();
                        p2.close();
                    }
                    catch (MediaException ex) {}
                }
            }
        }
        try {
            player.setLoopCount(loopCount);
            // Rewinds so a reused player starts from the beginning; a prefetch failure is only
            // printed and start is still tried.
            player.setMediaTime(0L);
            try {
                player.prefetch();
            }
            catch (Exception e) {
                System.out.println("e: "+e.toString());
            }
            // currentPlayer changes only after start succeeds; a MediaException leaves it null
            // from the earlier release step.
            player.start();
            MediaUtils.currentPlayer = player;
        }
        catch (MediaException ex2) {}
    }
    
    public static final void stopSound() {
        stopPlayer(0);
    }
    
    /**
     * The argument is not read; if stop, deallocate or close throws, the error is printed and
     * currentPlayer keeps its old value.
     */
    public static final void stopPlayer(final int n) {
        if (MediaUtils.currentPlayer != null) {
            try {
                MediaUtils.currentPlayer.stop();
                MediaUtils.currentPlayer.deallocate();
                MediaUtils.currentPlayer.close();
                MediaUtils.currentPlayer = null;
                System.gc();
            }
            catch (Exception e) {
                System.out.println("d: "+e.toString());
            }
        }
    }
    
    /**
     * True only when a current player exists and reports STARTED; a failing state query counts as
     * not playing.
     */
    public static final boolean isPlaying() {
        boolean result = false;
        if (MediaUtils.currentPlayer != null) {
            try {
                if (MediaUtils.currentPlayer.getState() == Player.STARTED) {
                    result = true;
                }
            } catch (Exception e) {
                System.out.println("d: "+e.toString());
            }
        }
        return result;
    }
    
    /**
     * Write an int into, or read it from, 1, 2 or 4 bytes of an array.
     * @param value The integer to write.
     * @param arr The array.
     * @param off Offset of the data in the array.
     * @param size Number of bytes.
     * @param sendingToArr <code>true</code> to write the value into the array, <code>false</code> to read it from the array.
     * @return Read integer, if <code>sendingToArr</code> is <code>false</code>.
     */
    public static final int transferInt(int value, final byte[] arr, final int off, int size, final boolean sendingToArr) {
        
        // Any IOException is swallowed, and the method then returns the value it was passed.
        try {
            if (sendingToArr) {   // pack it into the array
                final ByteArrayOutputStream boutss = new ByteArrayOutputStream(size);
                final DataOutputStream doutss = new DataOutputStream(boutss);
                // DataOutputStream writes big-endian, and write(int) keeps only the low 8 bits, so
                // 300 with size 1 stores 44.
                if (size == 1) {                  // byte
                    doutss.write(value);
                } else if (size == 2) {            // short
                    doutss.writeShort(value);
                } else {                   // int
                    // Any size other than 1 or 2 is forced to 4 when writing, so exactly four
                    // bytes are copied.
                    size = 4;
                    doutss.writeInt(value);
                }
                System.arraycopy(boutss.toByteArray(), 0, arr, off, size);
            } else {              // read it from array
                final ByteArrayInputStream binss = new ByteArrayInputStream(arr, off, size);
                final DataInputStream dinss = new DataInputStream(binss);
                // Sizes 1 and 2 read unsigned, e.g. bytes 0xFF 0xFE with size 2 give 65534, while
                // the four-byte read is signed.
                if (size == 1) {                  // byte
                    value = dinss.readUnsignedByte();
                } else if (size == 2) {            // short
                    value = dinss.readUnsignedShort();
                } else {                   // int
                    value = dinss.readInt();
                }
            }
        } catch (IOException e) {}
        
        return value;
    }
    
    /**
     * Open a resource from the bundle.
     * @param filename File name to read.
     * @return Input stream to item.
     */
    public static final InputStream openResource(final String filename) {
        InputStream is = getResourceStream(filename);
        
        if (is != null) {
            is = decodeStream(is);
            // A null from decodeStream means the stream was closed or failed, so the raw resource
            // is opened again and returned undecoded.
            if (is == null) {
                is = getResourceStream(filename);
            }
        }
        
        return is;
    }
    
    /**
     * Retrieve an input stream for an item.
     * @param name Filename of item.
     * @return Input stream for item specified. If the item could not be found, <code>null</code> is returned.
     */
    public static final InputStream getResourceStream(final String name) {
        // name.getClass() is String.class, so a name starting with "/" is looked up from the root
        // of the class path and any other name relative to the java.lang package; a missing item
        // gives null.
        return name.getClass().getResourceAsStream(name);
    }
    
    /**
     * When reading in resource files, you need to translate them from the packed format before special objects (like images) are loaded.
     * @return Translated input stream, or <code>null</code> if decode was unsuccessful.
     */
    public static final InputStream decodeStream(final InputStream input) {
        try {
            if (input.markSupported()) {
                // Marks the start so the two header bytes can be put back when the stream turns
                // out not to be packed.
                input.mark(2);
            }
            
            final byte header1 = (byte)input.read();
            final byte header2 = (byte)input.read();
            // Accepts only a first byte of 88 and a second byte of -16, -15 or -14; other streams
            // are rewound and returned as they are, or closed with a null result when mark is not
            // supported.
            if (header1 != 88 || header2 < -16 || header2 > -14) {
                if (input.markSupported()) {
                    input.reset();
                    return input;
                }
                input.close();
                return null;
            }
            // Type -16 carries the bytes unpacked, so the stream is returned positioned just past
            // the two header bytes.
            if (header2 == -16) {
                return input;
            }
            
            final int header3 = input.read() << 16;
            final int header4 = input.read() << 8;
            final int header5 = input.read();
            // Three big-endian bytes give the unpacked length, e.g. 0x01 0x00 0x20 gives 65536 +
            // 32 = 65568.
            final int originalLength = header3 + header4 + header5;
            final byte[] outputBuffer = new byte[originalLength];
            int outputOffset = 0;
            
            if (header2 == -15) {
                final int pngPaletteSize = 780;
                final byte[] pngFooter = new byte[12];
                final byte[] pngHeader = new byte[16];
                final byte[] pngPalette = new byte[pngPaletteSize];
                // Type -15 carries data inside image pixels; a 16-byte header, a 780-byte palette
                // and a 12-byte footer are read from this resource and reused for every image.
                final InputStream pngIS = getResourceStream("/compression/png.dat");
                pngIS.read(pngHeader);
                pngIS.read(pngPalette);
                pngIS.read(pngFooter);
                pngIS.close();
                // one rebuilt PNG: header, image header fields, palette, data chunk and footer
                final byte[] pngBuffer = new byte[19269];
                
                System.arraycopy(pngHeader, 0, pngBuffer, 0, 16);
                System.arraycopy(pngPalette, 0, pngBuffer, 33, pngPaletteSize);
                while (outputOffset < originalLength) {
                    // Per image the stream gives 17 bytes at offset 16, a 4-byte length at 813,
                    // then chunkLength + 8 bytes at 817; the footer goes right after them, for 837
                    // + chunkLength bytes in total, so the buffer holds a chunkLength of at most
                    // 18432.
                    input.read(pngBuffer, 16, 17);
                    input.read(pngBuffer, 813, 4);
                    // big-endian length of the data chunk
                    final int chunkLength = ((pngBuffer[816] & 0xff) << 0) + ((pngBuffer[815] & 0xff) << 8)
                            + ((pngBuffer[814] & 0xff) << 16) + ((pngBuffer[813] & 0xff) << 24);
                    input.read(pngBuffer, 817, chunkLength + 8);
                    System.arraycopy(pngFooter, 0, pngBuffer, 825 + chunkLength, 12);
                    final Image img = Image.createImage(new ByteArrayInputStream(pngBuffer, 0, 837 + chunkLength));
                    final int imgWidth = img.getWidth();
                    final int imgHeight = img.getHeight();
                    final int[] rgbData = new int[imgWidth * imgHeight];
                    img.getRGB(rgbData, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                    // Each image yields one byte per pixel, and the last image is cut to the bytes
                    // still missing.
                    int dataLength = originalLength - outputOffset;
                    if (dataLength > rgbData.length) {
                        dataLength = rgbData.length;
                    }
                    for (int i = 0; i < dataLength; ++i) {
                        // Keeps the top three bits of red and green and the top two of blue and
                        // packs them into one byte as blue, green, red from high to low bits;
                        // white 0xFFFFFF gives 0xFF and 0x200000 gives 1.
                        final int b = rgbData[i] & 0xe0e0c0;
                        outputBuffer[i + outputOffset] = (byte)(b | b >> 10 | b >> 21);
                    }
                    outputOffset += dataLength;
                }
            } else {
                // the lowest bit left at 1 marks that a new bitmask byte must be read
                int remainingBitmask = 1;
                int numIdentical = 0;
                byte lastByte = -1;
                while (outputOffset < originalLength) {
                    if (remainingBitmask == 1) {
                        // The 0x100 bit travels down one place per output byte and leaves exactly
                        // 1 after eight shifts, which triggers reading the next mask byte.
                        remainingBitmask = (input.read() | 0x100);
                    }
                    // A set mask bit leaves the output byte at the array's default 0 without
                    // reading input; a clear bit writes a byte taken from the stream or repeated.
                    if ((remainingBitmask & 0x1) != 0x1) {
                        if (numIdentical > 0) {
                            --numIdentical;
                        } else {
                            final byte currentByte = (byte)input.read();
                            // An input 0 repeats the last byte for this place and the next
                            // clear-bit place, e.g. mask 0x00 with bytes 0x41 0x00 gives 0x41
                            // three times; lastByte starts at -1, so a leading 0 repeats 0xFF.
                            if (currentByte == 0) {
                                numIdentical = 1;
                            }
                            else {
                                lastByte = currentByte;
                            }
                        }
                        outputBuffer[outputOffset] = lastByte;
                    }
                    ++outputOffset;
                    remainingBitmask >>= 1;
                }
            }
            input.close();
            return new ByteArrayInputStream(outputBuffer);
        }
        catch (IOException e) {
            return null;
        }
    }
    
    /**
     * The cache is checked before the resource is read, so an index is read and unpacked at most
     * once while its bytes stay cached; both a missing resource and a read error end in the thrown
     * Exception.
     */
    public static final byte[] loadGlobalData(final int idx)
    throws Exception {
        InputStream is = null;
        Integer index = null;
        byte[] pack = null;
        index = new Integer(idx);
        if ((pack = (byte[])MediaUtils.globalDataCache.get(index)) == null) {
            try {
                // Goes through openResource, so packed resources are unpacked before readFully.
                if ((is = openResource("/global_data/" + index.toString())) != null) {
                    pack = readFully(is);
                    is.close();
                }
            }
            catch (IOException e) {}
        }
        if (pack == null) {
            throw new Exception("Failed to locate content: " + idx);
        }
        MediaUtils.globalDataCache.put(index, pack);
        return pack;
    }
    
    /**
     * parms[0] is the template, and each '~' plus one digit d is replaced by parms[1 + d], e.g.
     * {"~0 of ~1", "3", "7"} gives "3 of 7"; only ten arguments can be named, and a '~' at the end
     * throws StringIndexOutOfBoundsException.
     */
    public static final String formatString(final String[] parms) {
        final String raw = parms[0];
        final StringBuffer formatted = new StringBuffer();
        int i = 0;
        while (i < raw.length()) {
            final char ch = raw.charAt(i++);
            if (ch == '~') {
                formatted.append(parms[1 + (parms[0].charAt(i++) - '0')]);
            }
            else {
                formatted.append(ch);
            }
        }
        return formatted.toString();
    }
    
    public static final void loadSounds() {
        MediaUtils.midiNames = new Vector();
        MediaUtils.midiData = new Vector();
        // Reads /sound/0.mid to /sound/42.mid in order, so the position in midiData is the sound
        // id playSound takes.
        loadMidiFiles("/sound", 43, MediaUtils.midiNames, MediaUtils.midiData);
    }
    
    public static final void loadMidiFiles(final String path, final int len, final Vector names, final Vector data) {
        try {
            for (int i = 0; i < len; ++i) {
                // A name is added for every index, but bytes only when the file was read, so a
                // missing file shifts every later entry of data one place down; an exception stops
                // the loop and keeps what was added.
                names.addElement("" + i);
                final byte[] fileData = readResourceBytes(path + "/" + i + ".mid");
                if (fileData != null) {
                    data.addElement(fileData);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static final byte[] readResourceBytes(final String resourcePath) {
        InputStream is = null;
        try {
            is = resourcePath.getClass().getResourceAsStream(resourcePath);
            final ByteArrayOutputStream bis = new ByteArrayOutputStream();
            for (int i = is.read(); i >= 0; i = is.read()) {
                bis.write(i);
            }
            final byte[] dataToReturn = bis.toByteArray();
            is.close();
            is = null;
            bis.close();
            return dataToReturn;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    private static Player createPlayer(final int id, final boolean wav, final Hashtable table) {
        Player p = null;
        // A player found in the table is returned as is, whatever its state.
        if (table.containsKey(new Integer(id))) {
            return (Player)table.get(new Integer(id));
        }
        try {
            ByteArrayInputStream bais = null;
            // An id beyond the loaded sounds throws here and gives null, as does a player without
            // a volume control.
            bais = new ByteArrayInputStream((byte[])MediaUtils.midiData.elementAt(id));
            p = Manager.createPlayer(bais, wav ? "audio/x-wav" : "audio/midi");
            p.prefetch();
            final VolumeControl vol = (VolumeControl)p.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100, so every new player starts at 60.
            vol.setLevel(60);
            bais.close();
            bais = null;
        }
        catch (Exception ex) {
            p = null;
        }
        return p;
    }
    
    public static final Vector splitString(String content, final char splitChar)
    {
        final Vector tok = new Vector();
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < content.length(); ++i) {
            // A backslash followed by 'n' in the text ends the current token and adds a null entry
            // as a line-break marker; the separator itself stays at the end of its token, so
            // "ab,cd\\nef" split on ',' gives "ab,", "cd", null, "ef".
            if (content.charAt(i) == '\\' && i + 1 < content.length() && content.charAt(i+1) == 'n' ) {
                tok.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
                tok.addElement(null);
                // increment to skip the n
                i++;
            } else if (content.charAt(i) != splitChar) {
                buffer.append(content.charAt(i));
            } else {
                buffer.append(content.charAt(i));
                tok.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }
        
        // The last token is always added, so empty content gives one empty string and a trailing
        // separator gives a final empty token.
        tok.addElement(buffer.toString());
        
        return tok;
    }
    
    public static final void drawTile(final Graphics g, final Image src, int x, int y, int w, int h, final int rotation, int rx, final int ry, final int anchor) {
        // When ScreenLayout.initialized is set, the transform passed to drawRegion is always 0:
        // value 2, the MIDP horizontal-mirror transform, is done by hand and any other rotation is
        // dropped.
        if (ScreenLayout.initialized) {
            if (rotation == 2) {
                // mirror by drawing one-pixel columns in reverse order
                rx += w;
                // Source columns taken left to right are drawn at rx + w - 1 down to rx with
                // anchor 0, which MIDP treats as TOP|LEFT.
                for (int i = 0; i < w; ++i) {
                    g.drawRegion(src, x, y, 1, h, 0, --rx, ry, 0);
                    ++x;
                }
            }
            else {
                g.drawRegion(src, x, y, w, h, 0, rx, ry, anchor);
            }
        }
        else {
            g.drawRegion(src, x, y, w, h, rotation, rx, ry, anchor);
        }
    }
    
    public static final void drawImage(final Graphics g, final Image img, final int x, final int y, final int a) {
        g.drawImage(img, x, y, a);
    }
    
    public static final int[] getClip(final Graphics g) {
        // Holds x, y, width and height of the current clip, in that order.
        final int[] clip = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        return clip;
    }
    
    public static final int[] tileToScreen(final int mapx, final int mapy) {
        // Map coordinates are doubled before turning; tile (1, 0) gives iso (2, 0), screen (15,
        // 12), then (15, 16) after the extra 4 on y.
        final int[] coords = rotateToScreen(mapx * 2, mapy * 2);
        coords[1] += 4;
        return coords;
    }
    
    public static final int[] rotateToScreen(final int isoX, final int isoY) {
        final int rot_sin = 2896;
        final int rot_cos = 2896;
        // Fixed-point math with 8 fraction bits: for iso (2, 0), s = 5792 >> 8 = 22 and t = -22 *
        // 181 >> 8 = -16, since the shift rounds down.
        final int s = (rot_cos * isoX >> 8) + (-(rot_sin * isoY >> 8));
        final int t = (-(rot_sin * isoX >> 8) + (-(rot_cos * isoY >> 8))) * 181 >> 8;
        // From the same example cx = 22 * 181 >> 8 = 15 and cy = (16 >> 1) + 4 = 12; for iso (0,
        // 2) the result is (-16, 12).
        int cx = s * 181 >> 8;
        int cy = -t >> 1;
        cy += 4;
        final int[] screen = { cx, cy };
        return screen;
    }
    
    public static final int[] screenToTile(final int x, final int y) {
        final int[] tile = rotateToTile(x, y);
        // Halves the rotated result to undo the doubling in tileToScreen; screen (15, 16) gives
        // (2, 1) from rotateToTile and tile (1, 0) here.
        tile[0] /= 2;
        tile[1] /= 2;
        return tile;
    }
    
    public static final int[] rotateToTile(final int x, final int y) {
        // For screen (15, 16), isoX = 47 * 181 >> 8 = 33 and isoY = -(-3077 >> 8) = 13.
        final int isoX = (x + (y << 1)) * 181 >> 8;
        final int isoY = -((x - (y << 1)) * 181 >> 8);
        int tileX = isoX << 8;
        int tileY = isoY << 8;
        // shift negative values down before the truncating division
        if (tileX < 0) {
            tileX -= 5792;
        }
        if (tileY < 0) {
            tileY -= 5792;
        }
        return new int[]{ tileX / 2896, tileY / 2896 };
    }
    
    public static final void drawNumber(final Graphics g, final int value, int x, int y, final int color, final int anchor) {
        // The icon is loaded and cached once, on the first call.
        if (MediaUtils.simoleanIcon == null) {
            MediaUtils.simoleanIcon = loadImage("in_game_menus/simolean", true);
        }
        g.setFont(MessageDialog.defaultFont);
        final String str = String.valueOf(value);
        // The block is the icon, a 2-pixel gap and the number text, as tall as the taller of icon
        // and font; alignRect turns the anchor point into its top-left corner.
        final int textWidth = MediaUtils.simoleanIcon.getWidth() + 2 + g.getFont().stringWidth(str);
        final int textHeight = Math.max(MediaUtils.simoleanIcon.getHeight(), g.getFont().getHeight());
        int[] temp = { x, y };
        temp = alignRect(temp, anchor, textWidth, textHeight);
        x = temp[0];
        y = temp[1];
        // The icon's bottom sits on the text baseline, so icon and digits share one line.
        drawImage(g, MediaUtils.simoleanIcon, x, y + g.getFont().getBaselinePosition(), Graphics.BOTTOM | Graphics.LEFT);
        x += 2 + MediaUtils.simoleanIcon.getWidth();
        if (color != 0) {                    // black shadow, unless the text itself is black
            g.setColor(0);
            g.drawString(str, x + Layout.shadowOffset, y + g.getFont().getBaselinePosition() + Layout.shadowOffset, Graphics.BASELINE | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(str, x, y + g.getFont().getBaselinePosition(), Graphics.BASELINE | Graphics.LEFT);
    }
    
    /**
     * Moves the point left by half or all of the width and up by half or all of the height; LEFT
     * and TOP leave it as is, e.g. x 100, width 40 and HCENTER give 80. A new array is returned
     * and the input is not changed.
     */
    private static int[] alignRect(final int[] temp, final int anchor, final int textWidth, final int textHeight) {
        int x = temp[0];
        int y = temp[1];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        return new int[] { x, y };
    }

    public static final Vector getSoundQueue() {
        // Returns the shared queue itself, which the playback listener also empties, so changes
        // made by callers affect which sounds play next.
        return MediaUtils.soundQueue;
    }
}
