package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import root.SimsApp;

/**
 * A sim or an object on the lot. Its sprite data is global data `resourceId`:
 * byte type, byte footprint width, byte footprint height, short frame interval (ms),
 * byte animation count, then per animation byte frame count and per frame
 * {byte sheet frame, byte intervals}; byte approach count, then per approach
 * {byte dx, byte dy, byte slot}; byte slot count, then per slot {byte dx, byte dy}
 * of the point a sim faces. Its frames are the SpriteSheet2 at `resourceId + 1`.
 */
public class Actor {
    private static final int MAX_STEPS = 600;
    public int id;
    public int key;
    public int type;
    public String name;
    public int tileX;
    public int tileY;
    public int direction;
    public int frame;
    public TreeNode bounds;
    public Sprite sprite;
    public int[] slots;
    public int[] slotData = new int[10];
    private int resourceId;
    private int interval;
    private int animation;
    private int flags;
    private int timer;
    private int[] footprint;
    private byte[][][] animations;
    private byte[][] approaches;
    private byte[][] slotPoints;
    private PathFinder path;
    private boolean attached;
    private boolean shown;

    public Actor(int id, int resourceId, int x, int y, boolean dynamic, int nameStringId) {
        this.id = id;
        this.key = id;
        this.resourceId = resourceId;
        this.tileX = x;
        this.tileY = y;
        this.name = HudScreen.instance.getString(nameStringId);
        this.bounds = new TreeNode(dynamic);
        // -1 in slotData[8] and [9] means no approach picked and no slot asked for; assign writes
        // [8] and matches against [9].
        slotData[8] = -1;
        slotData[9] = -1;
        try {
            byte[] data = MediaUtils.loadGlobalData(resourceId);
            int pos = 0;
            type = data[pos++];
            footprint = new int[] {data[pos++], data[pos++]};
            interval = MediaUtils.transferInt(0, data, pos, 2, false);
            pos += 2;
            animations = new byte[data[pos++]][][];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new byte[data[pos++]][];
                for (int j = 0; j < animations[i].length; j++) {
                    animations[i][j] = new byte[] {data[pos++], data[pos++]};
                }
            }
            approaches = new byte[data[pos++]][];
            for (int i = 0; i < approaches.length; i++) {
                approaches[i] = new byte[] {data[pos++], data[pos++], data[pos++]};
            }
            slotPoints = new byte[data[pos++]][];
            for (int i = 0; i < slotPoints.length; i++) {
                slotPoints[i] = new byte[] {data[pos++], data[pos++]};
            }
        } catch (Exception e) {
            System.out.println("actor " + resourceId + ": " + e);
        }
        slots = new int[slotPoints.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        // Gives the actor a sprite before any update or place; shown is still false, so redraw
        // does nothing here.
        playAnimation(0, true, 0);
    }

    /** The lot's object list: byte count, then per object byte id, byte x, byte y, short name string, int sprite data. */
    public static Vector loadAll(byte[] data) {
        Vector actors = new Vector();
        int pos = 1;
        // The count is a signed byte: a value above 127 reads as negative, and then no object is
        // loaded.
        for (int i = 0; i < data[0]; i++) {
            int id = data[pos] & 0xff;
            // Each record is 9 bytes (1 id, 1 x, 1 y, 2 name, 4 data), so the third object starts
            // at 1 + 2 * 9 = 19.
            int nameId = MediaUtils.transferInt(0, data, pos + 3, 2, false);
            int resource = MediaUtils.transferInt(0, data, pos + 5, 4, false);
            // The id is masked to 0..255, but x and y stay signed bytes.
            actors.addElement(new Actor(id, resource, data[pos + 1], data[pos + 2], false, nameId));
            pos += 9;
        }
        return actors;
    }

    public final int[] getPosition() {
        return new int[] {tileX, tileY};
    }

    public final int[] getFootprint() {
        return footprint;
    }

    public final void onAdded(IsoMap map) {
        map.actors.addElement(this);
        show(map);
    }

    public final void onRemoved(IsoMap map) {
        map.actors.removeElement(this);
        if (shown) {
            shown = false;
            map.removeObject(bounds, true);
        }
    }

    /** Puts the actor in the map's drawing while it is on the lot and not attached, and takes it out otherwise. */
    final void show(BaseMap map) {
        boolean visible = !attached && SimsApp.current.isOnLot(id);
        if (visible != shown) {
            shown = visible;
            // Fills bounds with the current frame and position before it is added to or taken out
            // of the map.
            place();
            if (visible) {
                map.addObject(bounds, true);
            } else {
                map.removeObject(bounds, true);
            }
        }
    }

    public void updateState(int elapsedTime) {
        timer += elapsedTime;
        sprite.update(elapsedTime);
        place();
    }

    public final void playAnimation(int anim, boolean loop, int firstFrame) {
        // Wraps too-large indexes: with 4 animations, 9 plays animation 1.
        animation = anim % animations.length;
        Sprite previous = sprite;
        sprite = MediaUtils.createAnimation(resourceId + 1, animations[animation], interval, firstFrame, loop ? -1 : 1);
        // A new Sprite's anchor starts at 0; carrying the old anchor keeps the actor in place
        // until the next place().
        if (previous != null) {
            sprite.anchorX = previous.anchorX;
            sprite.anchorY = previous.anchorY;
        }
        redraw();
    }

    /** Changes the look and plays the current animation again in it. */
    public final void setAnimation(int look) {
        frame = look;
        playAnimation(animation, true, 0);
    }

    public final void setPose(int pose) {
        playAnimation(pose, true, 0);
    }

    public final void setDirection(int d) {
        // Keeps direction in 0..3: 5 gives 1 and -1 gives 3.
        direction = d & 3;
        redraw();
    }

    public final void turn(int d) {
        setDirection(d);
    }

    public final void setTileX(int x) {
        tileX = x;
    }

    public final void setTileY(int y) {
        tileY = y;
    }

    /** Stands the sprite on the actor's tiles: the middle of its footprint. */
    public void applyDrawOffset() {
        int[] first = MediaUtils.tileToScreen(tileX, tileY);
        // For a 2 by 1 footprint at (4, 4) the last tile is (5, 4), and the anchor is halfway
        // between their screen points; for 1 by 1 both are the same point.
        int[] last = MediaUtils.tileToScreen(tileX + footprint[0] - 1, tileY + footprint[1] - 1);
        sprite.anchorX = (first[0] + last[0]) / 2;
        sprite.anchorY = (first[1] + last[1]) / 2;
    }

    // the sprite's current frame, where it stands, into the map's node
    private void place() {
        applyDrawOffset();
        // The node's size comes from the current frame, so it is filled before x and y take the
        // anchor that applyDrawOffset just set.
        sprite.sheet.fillFrameRect(bounds, sprite.sheetFrame(), direction >= 2);
        bounds.x = sprite.anchorX;
        bounds.y = sprite.anchorY;
    }

    // a node drawn into the map's back buffer is drawn again where it changed
    private void redraw() {
        // Only static nodes are re-added; removing before place() takes out the old rectangle, not
        // the new one.
        if (shown && !bounds.dynamic) {
            IsoMap.instance.removeObject(bounds, true);
            place();
            IsoMap.instance.addObject(bounds, true);
        }
    }

    public final void drawAt(Graphics g, int x, int y) {
        sprite.sheet.drawFrame(g, sprite.sheetFrame(), x, y, false, Graphics.TOP | Graphics.LEFT);
    }

    public final void setTarget(int x, int y) {
        // Replaces any earlier path; MAX_STEPS is passed to PathFinder as its bound.
        path = new PathFinder(PathNode.createGridNode(null, tileX, tileY, false, 1, 0), PathNode.createGridNode(null, x, y, false, 1, 0), MAX_STEPS);
    }

    public final boolean isPathFound() {
        return path != null && path.hasNext();
    }

    public final int[] getOffset() {
        // Needs isPathFound() to be true first. At (4, 5) with next node (4, 4) this gives {0,
        // -1}.
        PathNode next = path.peek();
        return new int[] {next.col - tileX, next.row - tileY};
    }

    public final void clearTarget() {
        path = null;
    }

    public final boolean canReach(int x, int y, int dist) {
        // Counts tiles along x plus along y: from (3, 3) to (5, 4) is 3.
        return Math.abs(x - tileX) + Math.abs(y - tileY) <= dist;
    }

    public final boolean isWalking() {
        return checkFlag(2);
    }

    public final boolean hasElapsed(int ms) {
        if (timer >= ms) {
            // Resets to 0 rather than subtracting ms, so any time over ms is dropped.
            timer = 0;
            return true;
        }
        return false;
    }

    /** Progress of the current step, 0..256. */
    public final int updateTimer(int ms) {
        // Fixed point out of 256: 150 ms of a 300 ms step gives 128. ms must not be 0.
        return Math.min(256, timer * 256 / ms);
    }

    public final void setStatus(int flag) {
        // One bit per flag, 0..31: attach uses bit 1 and isWalking reads bit 2.
        flags |= 1 << flag;
    }

    public final void setIdle(int flag) {
        flags &= ~(1 << flag);
    }

    public final boolean checkFlag(int flag) {
        return (flags & 1 << flag) != 0;
    }

    /** 1 broken or burning, 0 mended: the object's animation of that stage. */
    public final void setStage(int stage) {
        playAnimation(stage, true, 0);
    }

    /** Takes the actor out of the map's drawing, in use: no other sim can take it. */
    public final void attach(IsoMap map) {
        attached = true;
        setStatus(1);
        show(map);
    }

    public final void detach(IsoMap map) {
        attached = false;
        setIdle(1);
        show(map);
    }

    /** Picks a free approach point of the slot the actor asks for (its slotData[9]) into its slotData[8]. */
    public final boolean assign(Actor actor) {
        for (int i = 0; i < approaches.length; i++) {
            int x = tileX + approaches[i][0];
            int y = tileY + approaches[i][1];
            // The first free approach in data order wins; a tile blocked by the asking actor
            // itself still counts as free.
            if (approaches[i][2] == actor.slotData[9] && (!IsoMap.instance.isBlocked(x, y) || IsoMap.instance.getObjectAt(x, y) == actor)) {
                // Stores the approach index, not the slot id.
                actor.slotData[8] = i;
                return true;
            }
        }
        return false;
    }

    public final int getTargetCount() {
        return slots.length;
    }

    public final boolean isSlotTaken(int slot, int owner) {
        // An index out of range counts as taken; a slot is free if it is -1 or already held by
        // owner.
        return slot < 0 || slot >= slots.length || slots[slot] != -1 && slots[slot] != owner;
    }

    public final int findSlot(int owner) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == owner) {
                return i;
            }
        }
        return -1;
    }

    /** The walker lets go of its step: the path and the step timer. */
    public final void releaseSlot() {
        path = null;
        timer = 0;
    }

    /**
     * i is an approach index (0..getSlotCount()-1), while getSlotPoint takes a slot index.
     */
    public final int[] getSlotOffset(int i) {
        return new int[] {approaches[i][0], approaches[i][1]};
    }

    public final int[] getSlotPoint(int slot) {
        return new int[] {slotPoints[slot][0], slotPoints[slot][1]};
    }

    public final int getSlotCount() {
        // Counts approaches; getTargetCount counts slots.
        return approaches.length;
    }

    public final int getSlotId(int i) {
        return approaches[i][2];
    }
}
