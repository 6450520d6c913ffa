package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A lot's map: its tiles, its rooms and how they link, drawn through TileScroller.
 * Global data layout: byte width, byte height, width * height tile bytes (x fastest;
 * 0 ground, 1 wall, high bit + code a tile of room `code`); byte room count, then for
 * each room (code 1, 2, ...) byte x, byte y of its entry tile, byte n and n linked codes;
 * byte group count, then for each group a tile value, byte n and the n codes it opens on.
 * A voxel cell is half a map tile: walls stand WALL_HEIGHT cells high.
 */
public abstract class BaseMap extends TileScroller {
    private static final int WALL_HEIGHT = 3;
    private static final byte[] NONE = new byte[0];
    private int width;
    private int height;
    private byte[] map;
    private byte[][] roomLinks;
    private int[][] roomPositions;
    private byte[][] tileGroups;
    private SpriteSheet tileSet;
    public Vector actors = new Vector();

    public BaseMap(int mapIndex, SpriteSheet tileSet, int flags) {
        this.tileSet = tileSet;
        this.blankTile = tileSet.sheet;
        this.tiles = tileSet.layers;
        try {
            byte[] data = MediaUtils.loadGlobalData(mapIndex);
            int pos = 0;
            width = data[pos++] & 0xff;
            height = data[pos++] & 0xff;
            map = new byte[width * height];
            System.arraycopy(data, pos, map, 0, map.length);
            pos += map.length;
            // The count is a signed byte, so a count above 127 reads as negative.
            int count = data[pos++];
            // One extra entry so a room code indexes directly; entry 0 stays null.
            roomLinks = new byte[count + 1][];
            roomPositions = new int[count + 1][];
            for (int i = 1; i <= count; i++) {
                roomPositions[i] = new int[] {data[pos++], data[pos++]};
                roomLinks[i] = new byte[data[pos++]];
                System.arraycopy(data, pos, roomLinks[i], 0, roomLinks[i].length);
                pos += roomLinks[i].length;
            }
            tileGroups = new byte[data[pos++]][];
            for (int i = 0; i < tileGroups.length; i++) {
                tileGroups[i] = new byte[data[pos + 1] + 1];
                tileGroups[i][0] = data[pos];
                System.arraycopy(data, pos + 2, tileGroups[i], 1, tileGroups[i].length - 1);
                // A group takes n + 2 bytes (tile, n, codes) but the array holds n + 1; with n = 3
                // pos moves on 5.
                pos += tileGroups[i].length + 1;
            }
        } catch (Exception e) {
            System.out.println("map " + mapIndex + ": " + e);
        }
    }

    public final void setViewTiles(int w, int h) {
        allocate(w, h);
    }

    public final void loadView(int x, int y) {
        setOrigin(x, y);
    }

    public final void scrollView(int x, int y) {
        panTo(x, y);
    }

    public final void drawMap(Graphics g) {
        paint(g);
    }

    /** Shows the objects that are on the lot now, and hides the others. */
    public final void refresh() {
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).show(this);
        }
        setOrigin(originX, originY);
    }

    public final boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    public final byte tileAt(int x, int y) {
        // Tiles off the map read as 1 (wall), so they are solid and never walkable.
        return inBounds(x, y) ? map[x + y * width] : 1;
    }

    public final boolean isSolidTile(int x, int y) {
        return tileAt(x, y) == 1;
    }

    public final boolean isWalkable(int x, int y) {
        return !isSolidTile(x, y);
    }

    public final byte[] codesForTile(byte tile) {
        for (int i = 0; i < tileGroups.length; i++) {
            if (tileGroups[i][0] == tile) {
                byte[] codes = new byte[tileGroups[i].length - 1];
                System.arraycopy(tileGroups[i], 1, codes, 0, codes.length);
                return codes;
            }
        }
        return NONE;
    }

    public final byte[] linkedCodes(byte code) {
        // Codes 0, negative, or above the room count give NONE.
        return code > 0 && code < roomLinks.length ? roomLinks[code] : NONE;
    }

    public final int[] positionOf(byte code) {
        // code must be 1..room count; entry 0 is null.
        return new int[] {roomPositions[code][0], roomPositions[code][1]};
    }

    // voxel column height of half-tile cell (x, y): -1 outside the map
    private int columnAt(int x, int y) {
        if (x < 0 || y < 0 || !inBounds(x >> 1, y >> 1)) {
            return -1;
        }
        // Two cells per tile: cell (7, 3) lies in tile (3, 1).
        return isSolidTile(x >> 1, y >> 1) ? WALL_HEIGHT : 0;
    }

    // tops: 0 ground, 1 room floor, 2 wall top, 3 nothing (off the map)
    public final int heightAt(int x, int y, int z) {
        int column = columnAt(x, y);
        // "Nothing" is reported only at z 0.
        if (column == -1 && z == 0) {
            return 3;
        }
        if (column != z) {
            return -1;
        }
        // Reached only when z equals WALL_HEIGHT, the top of the wall.
        if (column > 0) {
            return 2;
        }
        // The high bit of a tile marks a room tile.
        return (tileAt(x >> 1, y >> 1) & 0x80) != 0 ? 1 : 0;
    }

    // sides: 0 and 1 the two faces of a wall, seen from the empty cell (x, y, z) in front of it
    public final int traceEdge(int x, int y, int z, int axis) {
        if (z < 0 || columnAt(x, y) > z) {
            return -1;
        }
        // Axis 0 looks at the cell at x - 1, axis 1 at the cell at y - 1; the face shows only when
        // that cell rises above z.
        return columnAt(axis == 0 ? x - 1 : x, axis == 0 ? y : y - 1) > z ? axis : -1;
    }

    // a side covers its whole cell: it is drawn unless the cell is already covered, and covers it if opaque
    public final int sideMaskA(int i) {
        return opaque(tileSet.offsetX + i) ? 15 : 0;
    }

    public final int sideMaskB(int i) {
        return opaque(i) ? 15 : 0;
    }

    public final int sideMaskC(int i) {
        return i < 0 ? 0 : 15;
    }

    private boolean opaque(int frame) {
        // One mask bit per frame, eight per byte: frame 10 is bit 2 of byte 1.
        return frame >= 0 && frame < tileSet.frameCount && (tileSet.maskAt(frame >> 3) >> (frame & 7) & 1) != 0;
    }
}
