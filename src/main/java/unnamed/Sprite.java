package unnamed;

import java.util.Hashtable;

/**
 * An animation over the frames of a SpriteSheet2: each frame record is
 * {sheet frame, intervals to show it}. anchorX/anchorY is where it stands
 * in the world; the frame's own offset puts the picture round it.
 */
public final class Sprite {

    /**
     * Sheets are shared by bundle id for every Sprite and are never removed.
     */
    private static Hashtable sheets = new Hashtable();
    public int anchorX;
    public int anchorY;
    public SpriteSheet2 sheet;
    private byte[][] frames;
    private int interval;
    private int current;
    private int loopCount;
    private int elapsed;

    public Sprite(int bundleId, byte[][] frames, int interval, int firstFrame, int loopCount) {
        Integer key = new Integer(bundleId);
        if ((this.sheet = (SpriteSheet2) sheets.get(key)) == null) {
            this.sheet = new SpriteSheet2(bundleId, 0, false);
            sheets.put(key, this.sheet);
        }
        this.frames = frames;
        this.interval = interval;
        // A first frame out of range starts the animation at 0.
        this.current = firstFrame < 0 || firstFrame >= frames.length ? 0 : firstFrame;
        this.loopCount = loopCount;
    }

    /**
     * interval stays 0, so update never moves off this single frame.
     */
    public Sprite(int seed, SpriteSheet2 sheet, int frame, boolean useGlobalSheet, int anchor) {
        this.sheet = sheet;
        this.frames = new byte[][] {{(byte) frame, 0}};
        this.loopCount = -1;
    }

    /** Advances the animation; false once a counted animation has played out. */
    public final boolean update(int ms) {
        // A frame with 0 intervals holds for good: update returns before adding time.
        int length = (frames[current][1] & 0xff) * interval;
        if (length <= 0 || loopCount == 0) {
            return loopCount != 0;
        }
        elapsed += ms;
        // Catches up over several frames when ms spans more than one.
        while (length > 0 && elapsed >= length && loopCount != 0) {
            elapsed -= length;
            if (++current >= frames.length) {
                if (loopCount > 0) {
                    loopCount--;
                }
                // A counted animation that has played out rests on its last frame; a loopCount of
                // -1 never reaches 0.
                current = loopCount == 0 ? frames.length - 1 : 0;
            }
            length = (frames[current][1] & 0xff) * interval;
        }
        return loopCount != 0;
    }

    public final int sheetFrame() {
        return frames[current][0] & 0xff;
    }

    public final int getWidth() {
        return sheet.frameWidth(sheetFrame());
    }

    public final int getHeight() {
        return sheet.frameHeight(sheetFrame());
    }
}
