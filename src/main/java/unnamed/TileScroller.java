/*
 * Keeps a back buffer of 8-pixel cells that wraps around in both directions. It fills the buffer
 * with layered terrain pieces supplied by the subclass, then draws moving objects over it.
 * setOrigin fills the whole buffer, panTo redraws only the strips each step uncovers, and
 * redrawRegion repaints a world rectangle; all three go through blitTiles, which maps buffer cells
 * to world tiles and calls renderTiles per cell. renderTiles scans a cell's pieces front to back
 * to drop hidden ones, then draws them back to front interleaved with static objects from the
 * shared linked list, and caches the front-most key it drew. paint copies the buffer to the
 * screen, orders and draws the visible dynamic objects, and redraws cached terrain lying in front
 * of each; allocate must run before any of these, and higher depth keys are nearer the viewer.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.SimsApp;

/**
 * Subclasses supply the terrain through the abstract methods; tiles[0] and tiles[1] hold the
 * terrain sheet split at source row 960, and blankTile holds the pieces of type 0.
 */
public abstract class TileScroller {
	private Image backBuffer;
	private Graphics backGraphics;
	/**
	 * Filled only when debug is set: entry [c + 78][r] holds the highest level from 0 to 9 with
	 * any piece at screen tile column c, row r, so the back-buffer pass can start its scan there.
	 */
	public byte[][] depthMap;
	/**
	 * Incremented once per renderTiles call.
	 */
	public int frame = 0;
	private int tilesWide;
	private int tilesHigh;
	private int viewWidth;
	private int viewHeight;
	/**
	 * One int per back-buffer cell: the largest depth key drawn there on the last cached render,
	 * or Integer.MIN_VALUE if nothing was; paint compares object depths against it.
	 */
	private int[] tileCache;
	/**
	 * World pixel of the buffer's leading edge; setOrigin and panTo keep it exactly 8 below
	 * originX, and scrollY likewise below originY.
	 */
	private int scrollX;
	private int scrollY;
	public int originX;
	public int originY;
	public static boolean debug = false;
	public Image blankTile;
	public Image shadowTile;
	/**
	 * Scratch storage reused by every renderTiles call: commands holds 8 ints per piece, and
	 * drawList holds up to 64 static objects overlapping the cell.
	 */
	public int[] commands = new int[256];
	public TreeNode[] drawList = new TreeNode[64];
	/**
	 * Front of the doubly linked list of all objects, static and dynamic, through leftNeighbor and
	 * rightNeighbor, newest first.
	 */
	private TreeNode head;
	/**
	 * Output of sortObjects: visible dynamic objects in drawing order, back first.
	 */
	private Vector sortedObjects = new Vector();
	/**
	 * Masks over a cell's four coverage bits: sideMaskC(p) gives the bits that hide edge piece p,
	 * sideMaskA(p) the bits it adds once drawn, and sideMaskB(p) the bits a surface piece adds.
	 */
	public abstract int sideMaskA(int i);
	public abstract int sideMaskB(int i);
	public abstract int sideMaskC(int i);
	/**
	 * Both return a piece index, read from source row index * 8, or -1 for no piece at that grid
	 * position and level; traceEdge also takes an axis of 0 or 1 chosen by column parity.
	 */
	public abstract int traceEdge(int xTile, int yTile, int zPos, int axis);
	public abstract int heightAt(int xTile, int yTile, int zPos);
	public Image[] tiles;

	/**
	 * Draws the 8x8 cell at (x, y) of g for screen tile (tileX, tileY), using only pieces and
	 * static objects whose depth exceeds depthLimit. blitTiles passes -1024 and cacheDepth true;
	 * paint passes an object's depth and false, so only what lies in front of that object is
	 * redrawn.
	 */
	public final void renderTiles(Graphics g, int x, int y, int tileX, int tileY, int depthLimit, boolean cacheDepth) {
		int maxOverlayDepth = Integer.MIN_VALUE;
		int overlayCount = 0;
		this.frame++;
		// Collect static objects whose box overlaps the cell's world rectangle, tileX * 8 to tileX
		// * 8 + 8 and likewise in y, and whose depth at the cell's center column exceeds
		// depthLimit; dynamic objects are painted separately.
		for (TreeNode node = head; node != null; node = node.rightNeighbor) {
			if(!node.dynamic) {
				int depth = node.depthAt((tileX << 3) + 4);

				if (depth > depthLimit && node.x + (node.width - node.anchorX) > (tileX << 3) && node.y + (node.height - node.anchorY) > (tileY << 3) && node.x - node.anchorX < (tileX + 1 << 3) && node.y - node.anchorY < (tileY + 1 << 3)) {
					this.drawList[overlayCount++] = node;
					if (depth > maxOverlayDepth) {
						maxOverlayDepth = depth;
					}
				}
			}
		}
		// Bubble sort by depth, largest first, so the smallest ends up last and is popped first
		// below.
		for (int i = overlayCount - 1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				if (this.drawList[j].depthAt((tileX << 3) + 4) < this.drawList[j + 1].depthAt((tileX << 3) + 4)) {
					TreeNode temp = this.drawList[j];
					this.drawList[j] = this.drawList[j + 1];
					this.drawList[j + 1] = temp;
				}
			}
		}
		// Each command is 8 ints: depth, sheet type, source x, source y, width, height, dest x, dest y
		int commandCount = 0;
		// Screen columns map to the grid in pairs, and invertX picks the half. E.g. tileX 3, tileY
		// 2 gives innerTileY 3, innerTileX 1, invertX 1; tileX -3 shifts to -2, giving innerTileY
		// 0, innerTileX 4.
		int innerTileY = (tileX >> 1) + tileY;
		int innerTileX = -(tileX >> 1) + tileY;
		int invertX = tileX & 1;
		// Four coverage bits for the cell. The scan runs from the nearest piece backward and stops
		// once all four are set (15), since everything behind is hidden.
		int sideOccluded = 0;
		byte maxDepth = 0;
		// With debug on, the back-buffer pass starts at the precomputed top level; outside the
		// table's range maxDepth stays 0 and only level 0 is scanned. Otherwise every level from 9
		// down is tried.
		if (debug && depthLimit == -1024) {
			if (tileX >= -78 && tileX <= 69 && tileY >= 0 && tileY <= 73)
				maxDepth = this.depthMap[tileX + 78][tileY];
		} else {
			maxDepth = 9;
		}
		// Key of the first piece. Each level uses three keys 4 apart, and the next level starts at
		// the previous level's third key: grid (0, 0) with maxDepth 9 gives (10 + 9) * 4 + 2 = 78,
		// 74, 70, then 70, 66, 62 for level 8.
		int lookupKey = ((innerTileY + maxDepth + 1) + (innerTileX + maxDepth)) * 4 + 2;
		// Once the key falls to depthLimit, nothing further back can be drawn, so the scan ends.
		for (int z = maxDepth; z >= 0 && lookupKey > depthLimit; z--) {
			int topTile;
			// Surface piece, 7x4 in the lower half; source x and destination x shift in opposite
			// directions with column parity. Drawn unless bit 1 is already covered.
			if ((topTile = heightAt(innerTileY + z + 1, innerTileX + z, z)) != -1 && (sideOccluded & 0x1) != 1 && lookupKey > depthLimit) {
				this.commands[commandCount++] = lookupKey;
				this.commands[commandCount++] = 0;
				this.commands[commandCount++] = 7 * invertX;
				this.commands[commandCount++] = topTile * 8;
				this.commands[commandCount++] = 7;
				this.commands[commandCount++] = 4;
				this.commands[commandCount++] = x + (1 - invertX);
				this.commands[commandCount++] = y + 4;
				// maxOverlayDepth tracks the largest key drawn in the cell, objects included, and
				// becomes its tileCache entry.
				if (lookupKey > maxOverlayDepth) {
					maxOverlayDepth = lookupKey;
				}
				sideOccluded |= sideMaskB(topTile) & 0x1;
				if (sideOccluded == 15) {
					break;
				}
			}
			lookupKey -= 4;
			// Full 8x8 edge piece, skipped when every bit its sideMaskC demands is already set.
			int edge1 = traceEdge(innerTileY + z + invertX, innerTileX + z - invertX, z, 1 - invertX);
			int edge1Mask = sideMaskC(edge1);
			if (edge1 != -1 && (sideOccluded & edge1Mask) != edge1Mask && lookupKey > depthLimit) {
				this.commands[commandCount++] = lookupKey;
				this.commands[commandCount++] = 1;
				this.commands[commandCount++] = 0;
				this.commands[commandCount++] = edge1 * 8;
				this.commands[commandCount++] = 8;
				this.commands[commandCount++] = 8;
				this.commands[commandCount++] = x;
				this.commands[commandCount++] = y;
				if (lookupKey > maxOverlayDepth) {
					maxOverlayDepth = lookupKey;
				}
				sideOccluded |= sideMaskA(edge1);
				if (sideOccluded == 15) {
					break;
				}
			}
			int edge2;
			// Full-height 7-pixel surface piece covering bits 2 and 4 (0x6).
			if ((edge2 = heightAt(innerTileY + z + invertX, innerTileX + z - invertX, z)) != -1 && (sideOccluded & 0x6) != 6 && lookupKey > depthLimit) {
				this.commands[commandCount++] = lookupKey;
				this.commands[commandCount++] = 0;
				this.commands[commandCount++] = 7 * (1 - invertX);
				this.commands[commandCount++] = edge2 * 8;
				this.commands[commandCount++] = 7;
				this.commands[commandCount++] = 8;
				this.commands[commandCount++] = x + invertX;
				this.commands[commandCount++] = y;
				if (lookupKey > maxOverlayDepth) {
					maxOverlayDepth = lookupKey;
				}
				sideOccluded |= sideMaskB(edge2) & 0x6;
				if (sideOccluded == 15) {
					break;
				}
			}
			lookupKey -= 4;
			// Edge piece from the level below, drawn in the lower half; its masks are shifted down
			// two bits to match the cell's bit layout.
			int edge3 = traceEdge(innerTileY + z, innerTileX + z - 1, z - 1, invertX);
			int edge3Mask = sideMaskC(edge3) >> 2;
			if (edge3 != -1 && (sideOccluded & edge3Mask) != edge3Mask && lookupKey > depthLimit) {
				this.commands[commandCount++] = lookupKey;
				this.commands[commandCount++] = 1;
				this.commands[commandCount++] = 0;
				this.commands[commandCount++] = edge3 * 8;
				this.commands[commandCount++] = 8;
				this.commands[commandCount++] = 4;
				this.commands[commandCount++] = x;
				this.commands[commandCount++] = y + 4;
				if (lookupKey > maxOverlayDepth) {
					maxOverlayDepth = lookupKey;
				}
				sideOccluded |= sideMaskA(edge3) >> 2;
				if (sideOccluded == 15) {
					break;
				}
			}
			int edge4 = traceEdge(innerTileY + z, innerTileX + z - 1, z, invertX);
			// Upper-half edge piece from source rows 4 to 7; its masks are shifted up into bits 4
			// and 8.
			int edge4Mask = sideMaskC(edge4) << 2 & 0xC;
			if (edge4 != -1 && (sideOccluded & edge4Mask) != edge4Mask && lookupKey > depthLimit) {
				this.commands[commandCount++] = lookupKey;
				this.commands[commandCount++] = 1;
				this.commands[commandCount++] = 0;
				this.commands[commandCount++] = edge4 * 8 + 4;
				this.commands[commandCount++] = 8;
				this.commands[commandCount++] = 4;
				this.commands[commandCount++] = x;
				this.commands[commandCount++] = y;
				if (lookupKey > maxOverlayDepth) {
					maxOverlayDepth = lookupKey;
				}
				sideOccluded |= sideMaskA(edge4) << 2 & 0xC;
				if (sideOccluded == 15) {
					break;
				}
			}
			int edge5;
			// Upper 7x4 surface piece from source rows 4 to 7, covering bit 8.
			if ((edge5 = heightAt(innerTileY + z, innerTileX + z - 1, z)) != -1 && (sideOccluded & 0x8) != 8 && lookupKey > depthLimit) {
				this.commands[commandCount++] = lookupKey;
				this.commands[commandCount++] = 0;
				this.commands[commandCount++] = 7 * invertX;
				this.commands[commandCount++] = edge5 * 8 + 4;
				this.commands[commandCount++] = 7;
				this.commands[commandCount++] = 4;
				this.commands[commandCount++] = x + (1 - invertX);
				this.commands[commandCount++] = y;
				if (lookupKey > maxOverlayDepth) {
					maxOverlayDepth = lookupKey;
				}
				sideOccluded |= sideMaskB(edge5) & 0x8;
				if (sideOccluded == 15) {
					break;
				}
			}
		}
		// x and y are buffer pixels here. If nothing was drawn the entry stays Integer.MIN_VALUE,
		// so paint never redraws that cell.
		if (cacheDepth) {
			this.tileCache[(x >> 3) + (y >> 3) * this.tilesWide] = maxOverlayDepth;
		}
		// Objects can extend past the cell, so the clip is narrowed to the cell while any remain;
		// it is reset to the whole view at the end either way.
		if (overlayCount > 0) {
			g.setClip(x, y, 8, 8);
		}
		// Commands are popped last first, so pieces are drawn in rising key order, back to front;
		// before each piece, any objects with lower depth than its key are drawn.
		while (commandCount > 0) {
			int destY = this.commands[--commandCount];
			int destX = this.commands[--commandCount];
			int height = this.commands[--commandCount];
			int width = this.commands[--commandCount];
			int textureY = this.commands[--commandCount];
			int textureX = this.commands[--commandCount];
			int type = this.commands[--commandCount];
			int depth = this.commands[--commandCount];
			while (overlayCount > 0 && this.drawList[overlayCount - 1].depthAt((tileX << 3) + 4) < depth) {
				TreeNode overlay = this.drawList[--overlayCount];
				int overlayDrawX = overlay.x - overlay.anchorX;
				int overlayDrawY = overlay.y - overlay.anchorY;
				// Converts the object's world position to the destination: with tileX 5 (world x
				// 40), an object left edge of 36 and x 16, it lands at 16 - (40 - 36) = 12.
				MediaUtils.drawTile(g, overlay.icon, overlay.srcX, overlay.srcY, overlay.width, overlay.height, overlay.flipped ? 2 : 0, x - ((tileX << 3) - overlayDrawX), y - ((tileY << 3) - overlayDrawY), Graphics.TOP | Graphics.LEFT);
			}
			if (textureY == 960)
				textureY = 950;
			// Type 0 pieces come from blankTile. Type 1 pieces come from tiles[0] up to source row
			// 960 and from tiles[1] above it, rebased by 960; e.g. piece 130 at row 1040 reads row
			// 80 of tiles[1].
			if (type == 0) {
				MediaUtils.drawTile(g, this.blankTile, textureX, textureY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
			} else if (textureY <= 960) {
				MediaUtils.drawTile(g, this.tiles[0], textureX, textureY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
			} else if (textureY > 960) {
				MediaUtils.drawTile(g, this.tiles[1], textureX, textureY - 960, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Objects in front of every piece are drawn last.
		while (overlayCount > 0) {
			TreeNode overlay = this.drawList[--overlayCount];
			int overlayDrawX = overlay.x - overlay.anchorX;
			int overlayDrawY = overlay.y - overlay.anchorY;
			MediaUtils.drawTile(g, overlay.icon, overlay.srcX, overlay.srcY, overlay.width, overlay.height, overlay.flipped ? 2 : 0, x - ((tileX << 3) - overlayDrawX), y - ((tileY << 3) - overlayDrawY), Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
	}
	
	/**
	 * Adds a one-cell margin on each side and sizes the back buffer 8 pixels larger than that view
	 * in each direction. setOrigin, panTo, redrawRegion and paint all need the buffer or
	 * tileCache, so this must run first.
	 */
	public final void allocate(int tilesWide, int tilesHigh) {
		this.tilesWide = tilesWide + 2;
		this.tilesHigh = tilesHigh + 2;
		this.viewWidth = this.tilesWide << 3;
		this.viewHeight = this.tilesHigh << 3;
		// Dropping the old buffer first lets it be reclaimed before the new one is created.
		releaseBuffers();
		this.backBuffer = MediaUtils.createBlankImage(this.viewWidth + 8, this.viewHeight + 8);
		this.backGraphics = this.backBuffer.getGraphics();
		SimsApp.logMemory("back buffer");
		this.tileCache = new int[this.tilesWide * this.tilesHigh];
		if (debug) {
			// Precompute the highest level holding any tile for every screen column
			this.depthMap = new byte[148][74];
			// For each of the 148 columns and 74 rows, the same six probes renderTiles makes are
			// run at each level, keeping the highest level with a hit; cells with no hit keep 0.
			for (int i = -78; i <= 69; i++) {
				for (int j = 0; j <= 73; j++) {
					int innerY = (i >> 1) + j;
					int innerX = -(i >> 1) + j;
					int odd = i & 0x1;
					for (int z = 9; z >= 0; z--) {
						if (heightAt(innerY + z + 1, innerX + z, z) != -1 || traceEdge(innerY + z + odd, innerX + z - odd, z, 1 - odd) != -1 || heightAt(innerY + z + odd, innerX + z - odd, z) != -1 || traceEdge(innerY + z, innerX + z - 1, z - 1, odd) != -1 || traceEdge(innerY + z, innerX + z - 1, z,
								odd) != -1 || heightAt(innerY + z, innerX + z - 1, z) != -1) {
							this.depthMap[i + 78][j] = (byte) z;
							break;
						}
					}
				}
				System.out.println("just for pointcut");
			}
		}
	}
	
	/**
	 * After this, allocate must run again before anything draws.
	 */
	public final void releaseBuffers() {
		this.backBuffer = null;
		this.backGraphics = null;
		this.tileCache = null;
	}
	
	/**
	 * Renders the buffer rectangle at (drawX, drawY) of size w by h one cell at a time, wrapping
	 * at the buffer edges; buffer pixel p holds world pixel p modulo the view size.
	 */
	private void blitTiles(int drawX, int drawY, int w, int h) {
		// Callers pass coordinates no more than one view size below zero, so one wrap brings them
		// into range.
		if (drawX < 0)
			drawX += this.viewWidth;
		if (drawY < 0)
			drawY += this.viewHeight;
		// tileOffsetX is the buffer column holding the leading world column. Columns left of it
		// already hold the next lap, tilesWide columns on. panTo refills that column a slice at a
		// time, so its first y2 rows are also on the next lap.
		int tileOffsetX = (this.scrollX >> 3) % this.tilesWide;
		int tileOffsetY = (this.scrollY >> 3) % this.tilesHigh;
		if (tileOffsetX < 0)
			tileOffsetX += this.tilesWide;
		if (tileOffsetY < 0)
			tileOffsetY += this.tilesHigh;
		// E.g. tilesWide 12, tilesHigh 10, scrollX 100: tileOffsetX 0, offsetX2 12, y2 = 40 >> 3 =
		// 5. Buffer column 0 then shows world column 24 in rows 0 to 4 and column 12 below, and
		// columns 1 to 11 show 13 to 23.
		int y2 = (this.scrollX & 0x7) * this.tilesHigh >> 3;
		int x2 = (this.scrollY & 0x7) * this.tilesWide >> 3;
		int offsetX2 = (this.scrollX >> 3) - tileOffsetX;
		int offsetY2 = (this.scrollY >> 3) - tileOffsetY;
		int j = drawY;
		while (h > 0) {
			int drawH;
			if ((drawH = 8 - (j & 0x7)) > h)
				drawH = h;
			int i = drawX;
			int remW = w;
			while (remW > 0) {
				int tileX;
				int tileY;
				int drawW;
				if ((drawW = 8 - (i & 0x7)) > remW)
					drawW = remW;
				tileX = offsetX2 + (i >> 3);
				tileY = offsetY2 + (j >> 3);
				if ((i >> 3) < tileOffsetX || ((i >> 3) == tileOffsetX && (j >> 3) < y2))
					tileX += this.tilesWide;
				if ((j >> 3) < tileOffsetY || ((j >> 3) == tileOffsetY && (i >> 3) < x2))
					tileY += this.tilesHigh;
				// The whole aligned cell is rendered even when only part of it was asked for.
				renderTiles(this.backGraphics, i & 0xFFFFFFF8, j & 0xFFFFFFF8, tileX, tileY, -1024, true);
				if ((i += drawW) >= this.viewWidth)
					i -= this.viewWidth;
				remW -= drawW;
			}
			if ((j += drawH) >= this.viewHeight)
				j -= this.viewHeight;
			h -= drawH;
		}
	}
	
	/**
	 * Repaints a world rectangle into the back buffer after clamping it to originX - 16 through
	 * originX + viewWidth horizontally, and likewise vertically. Does nothing if the clamped width
	 * or height is zero or less.
	 */
	public final void redrawRegion(int x, int y, int width, int height) {
		if (x < this.originX - 16) {
			width -= this.originX - 16 - x;
			x = this.originX - 16;
		}
		if (x + width > this.originX + this.viewWidth)
			width = this.originX + this.viewWidth - x;
		if (width <= 0)
			return;
		if (y < this.originY - 16) {
			height -= this.originY - 16 - y;
			y = this.originY - 16;
		}
		if (y + height > this.originY + this.viewHeight)
			height = this.originY + this.viewHeight - y;
		if (height <= 0)
			return;
		blitTiles(x % this.viewWidth, y % this.viewHeight, width, height);
	}
	
	/**
	 * Sets the view's top-left world pixel and refills the whole buffer; scroll trails origin by
	 * 8, which panTo and blitTiles rely on.
	 */
	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
		this.scrollX = x - 8;
		this.scrollY = y - 8;
		blitTiles(0, 0, this.viewWidth, this.viewHeight);
	}
	
	/**
	 * Scrolls to (x, y), horizontally first, in steps that never cross an 8-pixel boundary. Each
	 * step refills only the rows of the recycled buffer column that match the step's share of its
	 * 8 pixels, so a whole column is renewed over 8 pixels of travel.
	 */
	public final void panTo(int x, int y) {
		while (this.originX > x) {
			int moveX;
			// Steps back to the previous multiple of 8, or a full 8 when already aligned, but not
			// past x; e.g. originX 21 gives 21 - 16 = 5.
			if ((moveX = this.originX - (this.originX - 1 & 0xFFFFFFF8)) > this.originX - x)
				moveX = this.originX - x;
			this.originX -= moveX;
			this.scrollX -= moveX;
			// When moving left, scrollX is lowered first, so the slice is taken from the column
			// just entered.
			int offsetW1 = (this.scrollX & 0x7) * this.tilesHigh & 0xFFFFFFF8;
			int offsetW2 = ((this.scrollX & 0x7) + moveX) * this.tilesHigh & 0xFFFFFFF8;
			blitTiles((this.scrollX & 0xFFFFFFF8) % this.viewWidth, offsetW1, 8, offsetW2 - offsetW1);
		}
		while (this.originX < x) {
			int moveX;
			// Steps forward to the next multiple of 8, but not past x.
			if ((moveX = (this.originX + 8 & 0xFFFFFFF8) - this.originX) > x - this.originX)
				moveX = x - this.originX;
			this.originX += moveX;
			// Pixel rows to refill: with tilesHigh 10, scrollX & 7 = 2 and a move of 3, they run
			// from 20 and 50 rounded down to 8, giving rows 16 to 47.
			int offsetW1 = (this.scrollX & 0x7) * this.tilesHigh & 0xFFFFFFF8;
			int offsetW2 = ((this.scrollX & 0x7) + moveX) * this.tilesHigh & 0xFFFFFFF8;
			// The column at the old scroll position, now leaving, is refilled with the world
			// column tilesWide ahead, as blitTiles' lap test expects.
			int x2 = this.scrollX;
			this.scrollX += moveX;
			blitTiles((x2 & 0xFFFFFFF8) % this.viewWidth, offsetW1, 8, offsetW2 - offsetW1);
		}
		// Vertical moves mirror the horizontal ones, refilling column slices of a buffer row sized
		// by tilesWide.
		while (this.originY > y) {
			int moveY;
			if ((moveY = this.originY - (this.originY - 1 & 0xFFFFFFF8)) > this.originY - y)
				moveY = this.originY - y;
			this.originY -= moveY;
			this.scrollY -= moveY;
			int offsetH1 = (this.scrollY & 0x7) * this.tilesWide & 0xFFFFFFF8;
			int offsetH2 = ((this.scrollY & 0x7) + moveY) * this.tilesWide & 0xFFFFFFF8;
			blitTiles(offsetH1, (this.scrollY & 0xFFFFFFF8) % this.viewHeight, offsetH2 - offsetH1, 8);
		}
		while (this.originY < y) {
			int moveY;
			if ((moveY = (this.originY + 8 & 0xFFFFFFF8) - this.originY) > y - this.originY)
				moveY = y - this.originY;
			this.originY += moveY;
			int offsetH1 = (this.scrollY & 0x7) * this.tilesWide & 0xFFFFFFF8;
			int offsetH2 = ((this.scrollY & 0x7) + moveY) * this.tilesWide & 0xFFFFFFF8;
			int y2 = this.scrollY;
			this.scrollY += moveY;
			blitTiles(offsetH1, (y2 & 0xFFFFFFF8) % this.viewHeight, offsetH2 - offsetH1, 8);
		}
	}
	
	/**
	 * Pushes the object onto the front of the list; it must not already be linked. With redraw
	 * set, a static object is painted into the back buffer at once, while dynamic ones are drawn
	 * by paint each frame.
	 */
	public final synchronized void addObject(TreeNode object, boolean redraw) {
		if (this.head != null)
			this.head.leftNeighbor = object;
		object.rightNeighbor = this.head;
		object.leftNeighbor = null;
		this.head = object;
		if (redraw && !object.dynamic)
			redrawRegion(object.x - object.anchorX, object.y - object.anchorY, object.width, object.height);
	}
	
	/**
	 * Unlinks the object, which must be in this list, and leaves its own links unchanged.
	 * Repainting after unlinking erases a static object from the buffer.
	 */
	public final synchronized void removeObject(TreeNode object, boolean redraw) {
		if (object.rightNeighbor != null)
			object.rightNeighbor.leftNeighbor = object.leftNeighbor;
		if (object.leftNeighbor == null) {
			this.head = object.rightNeighbor;
		} else {
			object.leftNeighbor.rightNeighbor = object.rightNeighbor;
		}
		if (redraw && !object.dynamic)
			redrawRegion(object.x - object.anchorX, object.y - object.anchorY, object.width, object.height);
	}
	
	/**
	 * Returns 0 when the inclusive boxes don't overlap. Otherwise it returns the sign of a's depth
	 * minus b's at the middle of their horizontal overlap; e.g. a spanning x 10 to 29 and b
	 * spanning 20 to 49 gives mid (20 + 29) >> 1 = 24.
	 */
	private int compareDepth(TreeNode a, TreeNode b) {
		int aLeft = a.x - a.anchorX;
		int aRight = a.x + (a.width - a.anchorX) - 1;
		int aTop = a.y - a.anchorY;
		int aBottom = a.y + (a.height - a.anchorY) - 1;
		int bLeft = b.x - b.anchorX;
		int bRight = b.x + (b.width - b.anchorX) - 1;
		int bTop = b.y - b.anchorY;
		int bBottom = b.y + (b.height - b.anchorY) - 1;
		if (aRight < bLeft || bRight < aLeft || aBottom < bTop || bBottom < aTop)
			return 0;
		// Compare depths at the middle of the horizontal overlap
		int mid;
		if (aLeft >= bLeft && aRight <= bRight) {
			mid = aLeft + aRight;
		} else if (aLeft <= bLeft && aRight >= bRight) {
			mid = bLeft + bRight;
		} else if (aRight < bRight) {
			mid = bLeft + aRight;
		} else {
			mid = aLeft + bRight;
		}
		mid >>= 1;
		int aDepth = a.depthAt(mid);
		int bDepth = b.depthAt(mid);
		return (aDepth < bDepth) ? -1 : ((aDepth > bDepth) ? 1 : 0);
	}
	
	// Orders the visible objects by a topological sort of their pairwise depth relations
	public final synchronized void sortObjects() {
		this.sortedObjects.removeAllElements();
		TreeNode upHead = null;
		TreeNode node;
		// Chains the on-screen dynamic objects through upNeighbor. Each one's successor list
		// (items) is cleared, and index, the count of objects that must come before it, is reset.
		for (node = this.head; node != null; node = node.rightNeighbor) {
			int left = node.x - node.anchorX;
			int right = node.x + (node.width - node.anchorX);
			int top = node.y - node.anchorY;
			int bottom = node.y + (node.height - node.anchorY);
			if (node.dynamic && right > this.originX && left < this.originX + this.viewWidth - 16 && bottom > this.originY && top < this.originY + this.viewHeight - 16) {
				node.items.removeAllElements();
				node.index = 0;
				node.upNeighbor = upHead;
				upHead = node;
			}
		}
		// For each overlapping pair the lower-depth object is drawn first: it gets the other in
		// items, and the other's index rises.
		for (node = upHead; node != null; node = node.upNeighbor) {
			TreeNode node2;
			for (node2 = node.upNeighbor; node2 != null; node2 = node2.upNeighbor) {
				int result;
				if ((result = compareDepth(node, node2)) < 0) {
					node.items.addElement(node2);
					node2.index++;
				}
				if (result > 0) {
					node2.items.addElement(node);
					node.index++;
				}
			}
		}
		// Queues, through downNeighbor, every object with nothing before it.
		TreeNode leadHead = null;
		TreeNode leadTail = null;
		for (node = upHead; node != null; node = node.upNeighbor) {
			if (node.index == 0) {
				if (leadHead != null) {
					leadTail.downNeighbor = node;
				} else {
					leadHead = node;
				}
				leadTail = node;
			}
		}
		// Queued objects are emitted and their successors released. Objects in a cycle of
		// relations never reach 0 and are left out of sortedObjects, so paint skips them this
		// frame.
		while (leadHead != null) {
			node = leadHead;
			leadHead = leadHead.downNeighbor;
			node.downNeighbor = null;
			this.sortedObjects.addElement(node);
			for (int i = 0; i < node.items.size(); i++) {
				TreeNode node2 = (TreeNode) node.items.elementAt(i);
				if (--node2.index == 0) {
					if (leadHead != null) {
						leadTail.downNeighbor = node2;
					} else {
						leadHead = node2;
					}
					leadTail = node2;
				}
			}
		}
	}
	
	/**
	 * Copies the buffer so world pixel originX lands at screen 0, at up to two offsets per axis
	 * where the wrap seam falls in view. E.g. viewWidth 96, originX 180 gives offset 84 and copies
	 * at -84 and 12.
	 */
	public final synchronized void paint(Graphics g) {
		int offsetY = this.originY % this.viewHeight;
		int offsetX = this.originX % this.viewWidth;
		if (offsetY < 0)
			offsetY += this.viewHeight;
		if (offsetX < 0)
			offsetX += this.viewWidth;
		for (int i = -offsetY; i < this.viewHeight - 16; i += this.viewHeight) {
			for (int j = -offsetX; j < this.viewWidth - 16; j += this.viewWidth)
				MediaUtils.drawImage(g, this.backBuffer, j, i, Graphics.TOP | Graphics.LEFT);
		}
		sortObjects();
		Enumeration iterator = this.sortedObjects.elements();
		while (iterator.hasMoreElements()) {
			TreeNode node;
			if ((node = (TreeNode) iterator.nextElement()).dynamic) {
				int left = node.x - node.anchorX;
				int right = node.x + (node.width - node.anchorX);
				int top = node.y - node.anchorY;
				int bottom = node.y + (node.height - node.anchorY);
				if (right > this.originX && bottom > this.originY && left < this.originX + this.viewWidth - 16 && top < this.originY + this.viewHeight - 16) {
					MediaUtils.drawTile(g, node.icon, node.srcX, node.srcY, node.width, node.height, node.flipped ? 2 : 0, node.x - node.anchorX - this.originX, node.y - node.anchorY - this.originY, Graphics.TOP | Graphics.LEFT);
					// Redraw the tiles that lie in front of the object
					int tileStartX = left & 0xFFFFFFF8;
					int tileEndX = right - 1 & 0xFFFFFFF8;
					int tileStartY = top & 0xFFFFFFF8;
					int tileEndY = bottom - 1 & 0xFFFFFFF8;
					for (int tx = tileStartX; tx <= tileEndX; tx += 8) {
						// Only cells in the visible band are handled, from one cell before originX
						// to the view's inner edge.
						if (tx > this.originX - 8 && tx < this.originX + this.viewWidth - 16) {
							int tileX;
							if ((tileX = (tx >> 3) % this.tilesWide) < 0)
								tileX += this.tilesWide;
							// This is the object's depth at the cell's center column. Terrain in
							// front of it is redrawn straight onto g at screen position, leaving
							// tileCache untouched.
							int depth = node.depthAt(tx + 4);
							for (int ty = tileStartY; ty <= tileEndY; ty += 8) {
								if (ty > this.originY - 8 && ty < this.originY + this.viewHeight - 16) {
									int tileY;
									if ((tileY = (ty >> 3) % this.tilesHigh) < 0) {
										tileY += this.tilesHigh;
									}
									// Cells whose front-most drawn key is not above the object's
									// depth are skipped.
									if (depth < this.tileCache[tileX + tileY * this.tilesWide]) {
										renderTiles(g, tx - this.originX, ty - this.originY, tx >> 3, ty >> 3, depth, false);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
