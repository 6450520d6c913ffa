/*
 * Keeps an isometric map view: a static 100x100 occupancy grid that stores each placed actor's id
 * as a byte, with -1 for a free cell, a Hashtable from id to Actor, and a pixel camera. The
 * constructor clears the grid and loads actors through addObject. Each tick scrolls the camera
 * from key states, picks a focus actor near the view centre and ages the focus and arrow bob.
 * render then draws the map, the current sim, the cursor and the compass, and drawLabel names the
 * focus. The grid is a static field, so creating another map resets it for every user.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import root.SimsApp;

public final class IsoMap extends BaseMap {
	/**
	 * Replaced on every create; PathFinder reads it to find a free tile.
	 */
	public static IsoMap instance;
	public int cameraY;
	/**
	 * Camera position in screen pixels: tileToScreen results are shifted by it, and the view
	 * centre is this plus half the content size.
	 */
	public int cameraX;
	private int lastCameraX;
	/**
	 * Camera position at the last scrollView call, used to skip rescrolling until the camera has
	 * moved more than 4 pixels on an axis.
	 */
	private int lastCameraY;
	private int labelOffset;
	private boolean bobReverse;
	private Actor focus;
	private boolean showArrow;
	private long focusStart;
	/**
	 * A focus lives 100 ms after its last refresh in showFocus, and updateFocus drops it after
	 * that.
	 */
	private long focusDuration;
	/**
	 * Vertical offset of the focus arrow, bouncing between -4 and 4 and clamped to ±3 at each
	 * reversal.
	 */
	private int bobOffset;
	private boolean firstFrame = true;
	private int loadIndex;
	private Hashtable objects;
	/**
	 * Each cell holds an actor id cast to byte, or -1 when free; getObjectAt turns a cell back
	 * into an actor through objects.
	 */
	private static byte[][] grid;
	private int scrollX;
	/**
	 * Scroll velocity in pixels per tick, capped at ±16 on each axis in updateScroll.
	 */
	private int scrollY;
	/**
	 * False until the first updateScroll, and until then tick recentres the camera on the current
	 * sim every frame.
	 */
	private boolean cameraReady;

	/**
	 * Bit 1 is negative y, 2 positive y, 4 negative x, 8 positive x; drawCompass highlights the
	 * matching arrows.
	 */
	public static byte scrollDirs;

	public static final void create(int mapIndex, int flags, int loadIndex, SpriteSheet tileSet) {
		IsoMap.instance = new IsoMap(mapIndex, flags, loadIndex, tileSet);
	}

	private IsoMap(int mapIndex, int flags, int loadIndex, SpriteSheet tileSet) {
		super(mapIndex, tileSet, flags);
		SimsApp.logMemory("IsoMap");
		this.loadIndex = loadIndex;
		// Eight pixels per view tile, so a 176-pixel-wide content area gives 22 columns.
		setViewTiles(ScreenLayout.contentWidth / 8, ScreenLayout.contentHeight / 8);
		SimsApp.logMemory("acquire");
		this.cameraX = 0;
		this.cameraY = 0;
		this.objects = new Hashtable();
		// Must be cleared before loadObjects so that addObject starts from an empty grid.
		IsoMap.grid = new byte[100][100];
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < 100; j++) {
				IsoMap.grid[i][j] = -1;
			}
		}
		SimsApp.logMemory("itemPositions");
		this.cameraReady = false;
		resetGraphics();
		SimsApp.logMemory("LoadArrows");
		loadObjects();
		SimsApp.logMemory("LoadScriptedObjects");
	}

	/**
	 * Runs canPlace with repositioning on, which may push sims off the footprint. Apart from type
	 * 16 it then rejects any footprint cell on a solid tile, and finally writes the id into every
	 * footprint cell and registers the actor. Sims moved before a rejection stay moved.
	 */
	public final boolean addObject(Actor obj) {
		int[] prevPos = obj.getPosition();
		int[] footprint = obj.getFootprint();

		// Check for object overlap
		if(!canPlace(obj, prevPos[0], prevPos[1], true)){
			return false;
		}

		// Check for tile overlap
		if(obj.type != 16){
			for(int i = 0; i < footprint[0]; i++)
				for(int j = 0; j < footprint[1]; j++)
					if(isSolidTile(prevPos[0] + i, prevPos[1] + j))
						return false; // occupied
		}

		// Set tiles
		for(int i = 0; i < footprint[0]; i++)
			for(int j = 0; j < footprint[1]; j++)
				grid[prevPos[0] + i][prevPos[1] + j] = (byte)obj.id;

		// Add to object list
		objects.put(new Integer(obj.id), obj);
		obj.onAdded(this);

		// A selected sim becomes the current sim and the camera jumps to it.
		if (obj instanceof Sim && ((Sim) obj).selected) {
			SimsApp.current.sim = ((Sim) obj);
			centerOn(SimsApp.current.sim);
		}
		return true;
	}
	
	/**
	 * The footprint cells are cleared before the lookup, so they are freed even when the id was
	 * never registered; onRemoved runs only for a registered actor.
	 */
	public final boolean removeObject(Actor go){
		// Remove all tiles
		int[] prevPos = go.getPosition();
		int[] footprint = go.getFootprint();
		for(int i = 0; i < footprint[0]; i++)
			for(int j = 0; j < footprint[1]; j++)
				grid[prevPos[0] + i][prevPos[1] + j] = -1;
		
		// Remove from list
		if (objects.remove(new Integer(go.id)) == null) {
			return false;
		}

		go.onRemoved(this);
		return true;
	}

	/**
	 * Moves an occupant's id from the cell at pos to its own tileX/tileY, which the caller has
	 * already set. It returns false at once if pos was free. Otherwise pos is cleared, and the new
	 * cell is written unconditionally when doRepos is set, or only if it is free when it is not.
	 * Example: for a sim moved from (5,5) to (6,5), grid[5][5] becomes -1 and grid[6][5] gets its
	 * id.
	 */
	public final boolean placeObject(Actor obj, int pos_x, int pos_y, boolean doRepos){
		// Clear the old position
		boolean availSpot = (grid[pos_x][pos_y] == (byte)(-1));
		grid[pos_x][pos_y] = (byte)(-1);

		if(!availSpot){
			if(!doRepos){
				if(grid[obj.tileX][obj.tileY] == (byte)(-1)){
					grid[obj.tileX][obj.tileY] = (byte)obj.id;
					return true;
				}
				return false;
			}
			// Place at new position
			grid[obj.tileX][obj.tileY] = (byte)obj.id;
			return true;
		}
		return false;
	}
	
	/**
	 * A free cell looks up key -1.
	 */
	public final Actor getObjectAt(int nx, int ny){
		return (Actor)objects.get(new Integer(grid[nx][ny]));
	}
	
	public final void render(Graphics g){
		renderObjects(g);
		drawCompass(g);
	}
	/**
	 * The first frame loads the whole view. Later frames scroll the view only when the camera is
	 * more than 4 pixels from the last scroll position, so a camera moving 3 pixels per tick
	 * rescrolls every second tick.
	 */
	private void renderObjects(Graphics g) {
		int[] screenPos = null;

		// Camera
		if (this.firstFrame) {
			this.firstFrame = false;
			loadView(this.cameraX, this.cameraY);
		} else if (Math.abs(this.cameraX - this.lastCameraX) > 4
				|| Math.abs(this.cameraY - this.lastCameraY) > 4) {
			scrollView(this.cameraX, this.cameraY);
			this.lastCameraX = this.cameraX;
			this.lastCameraY = this.cameraY;
		}

		// Objects
		drawMap(g);
		Enumeration objs = objects.elements();
		Sim currentSim = SimsApp.current.sim;
		Actor go;
		// Only the current sim is painted in this loop, and only while flag bit 0x4000000 is
		// clear.
		while (objs.hasMoreElements()) {
			if ((go = (Actor) objs.nextElement()) == currentSim
					&& (SimsApp.current.flags & 0x4000000) == 0) {
				screenPos = MediaUtils.tileToScreen(go.tileX, go.tileY);
				screenPos[0] -= cameraX;
				screenPos[1] -= cameraY;
				((Sim) go).paint(screenPos[0], screenPos[1], g);
			}
		}

		// Center cursor when nothing is focused
		if (focus == null) {
			// Frame 0 marks the view centre as a cursor while no actor is focused.
			MessageDialog.sprites.drawFrame(g, 0, ScreenLayout.halfContentWidth, ScreenLayout.halfContentHeight, false, 0);
		}
	}
	
	/**
	 * Checks every cell of the actor's footprint, or a single cell when obj is null. A blocked
	 * cell fails unless doRepos is set and repositionObject moves a sim off it. Repositions done
	 * for earlier cells stay in effect when a later cell fails.
	 */
	private boolean canPlace(Actor obj, int tx, int ty, boolean doRepos){
		// Check occupation
		int[] subT = null;
		if(obj != null)
			subT = obj.getFootprint();
		else{
			// if there is no object specified, this is tile movement, default to 1,1 offsets
			subT = new int[]{1,1};
		}
		for(int i = 0; i < subT[0]; i++)
			for(int j = 0; j < subT[1]; j++){
				if(isBlocked(tx + i, ty + j)){
					if(!doRepos)// flat out no
						return false;
					else{
						// Attempt to reposition
						if(!repositionObject(tx + i, ty + j))
							return false;
					}
				}
			}
		return true;
	}

	/**
	 * Only a Sim can be moved. It is sent to the nearest tile that fits its own footprint, and
	 * placeObject then moves its id there from (tx,ty). An empty cell or any other actor gives
	 * false.
	 */
	private boolean repositionObject(int tx, int ty) {
		Actor occupant = getObjectAt(tx, ty);
		
		if(occupant instanceof Sim){
			// Attempt to reposition
			int[] newSpot =  findFreeSpot(tx, ty, occupant);
			occupant.setTileX(newSpot[0]);
			occupant.setTileY(newSpot[1]);
			return placeObject(occupant, tx, ty, false);
		} else
			return false;
	}
	
	/**
	 * Breadth-first search over tiles, packing each as x<<16 plus y. For example (3,7) becomes
	 * 0x30007, and its left neighbour is ct - 0x10000, which is (2,7). Neighbours are queued left,
	 * right, up, down when in bounds. Tiles may be queued more than once, but the explored table
	 * drops repeats when they are dequeued. The first tile where ign's whole footprint fits
	 * without repositioning is returned, or a 1x1 tile when ign is null.
	 */
	public final int[] findFreeSpot(int targetx, int targety, Actor ign){
		Vector exp = new Vector();
		Hashtable explored = new Hashtable();
		if(inBounds(targetx, targety)){
			exp.addElement(new Integer((targetx << 16) + targety));
		}
		
		// Breadth-first search from the target tile
		while(true){
			Integer thisObj = (Integer)exp.elementAt(0);
			exp.removeElementAt(0);
			if(explored.get(thisObj) == null){
				int ct = thisObj.intValue();
				int tx = ct >> 16;
				int ty = ct & 0xFFFF;
				if(canPlace(ign, tx, ty, false))
					return new int[]{tx, ty};
				if(inBounds(tx - 1, ty)){
					exp.addElement(new Integer(ct - 0x10000));
				}
				if(inBounds(tx + 1, ty)){
					exp.addElement(new Integer(ct + 0x10000));
				}
				if(inBounds(tx, ty - 1)){
					exp.addElement(new Integer(ct - 1));
				}
				if(inBounds(tx, ty + 1)){
					exp.addElement(new Integer(ct + 1));
				}
				explored.put(thisObj, thisObj);
				continue;
			}
		}
	}

	/**
	 * Camera first, so a focus chosen this tick is refreshed before updateFocus ages it.
	 */
	public final void tick(int ticks) {
		updateCamera(ticks);
		updateBob(ticks);
		updateFocus(ticks);
		if (!this.cameraReady) {
			centerOn(SimsApp.current.sim);
		}
	}

	/**
	 * While a dialog is busy, neither scrolling nor focus picking happens.
	 */
	private final void updateCamera(int ticks) {
		if (!MessageDialog.busy) {
			updateScroll(ticks);
			if ((SimsApp.current.flags & 0x4000000) == 0) {
				focusNearest();
			}
		}
	}

	/**
	 * With the arrow shown, the name is drawn with a black shadow at a fixed layout position and
	 * arrow frame 1 bobs above the focus. Otherwise the name is centred on the view.
	 */
	public final void drawLabel(Graphics ge) {
		if (focus == null) {
			return;
		}
		ge.setFont(MessageDialog.defaultFont);
		
		// Draw name and arrow of the focused object
		if (showArrow) {
			int[] focusPos = getFocusPosition(focus);
			if (focusPos != null) {
				String labelName = focus.name;

				ge.setFont(MessageDialog.smallFont);

				// Draw label shadow
				ge.setColor(0x000000);
				ge.drawString(labelName, Layout.labelMargin + Layout.shadowOffset,
						Layout.labelY + Layout.shadowOffset,
						Graphics.TOP | Graphics.LEFT);

				// Draw actual label
				ge.setColor(0xfbed05);
				ge.drawString(labelName, Layout.labelMargin, Layout.labelY,
						Graphics.TOP | Graphics.LEFT);

				// Draw arrow
				MessageDialog.sprites.drawFrame(ge,
						1, focusPos[0], focusPos[1] + bobOffset,
						false, Graphics.BOTTOM | Graphics.HCENTER);
			}
			return;
		}

		// Draw sim pop-up
		ge.drawString(focus.name, ScreenLayout.halfContentWidth + labelOffset, ScreenLayout.halfContentHeight + labelOffset, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Steps 60 * ticks / 1000 pixels with integer division, so ticks below 17 do not move the
	 * arrow. With ticks 50 the offset goes 0, 3, 6, then the direction flips and the offset is
	 * clamped to 3, then 0, -3, -6 clamped to -3.
	 */
	private final void updateBob(int ticks) {
		int mod = bobReverse ? -1 : 1;
		int mul = mod * 60 * ticks / 1000;
		bobOffset += mul;

		// Reverse direction of bobbing motion
		if (Math.abs(bobOffset) >= 4) {
			bobReverse = !bobReverse;
			bobOffset = Math.max(-3, Math.min(3, bobOffset));
		}
	}

	private final void updateFocus(int ticks) {
		// Drop the focus once its time is up
		if (focus != null
				&& System.currentTimeMillis() > focusStart
						+ focusDuration) {
			focus = null;
			focusDuration = 0;
			showArrow = false;
		}
	}

	/**
	 * Unless key 256 or 512 is in state 2, the direction comes from keys 1, 2, 4 and 8 when their
	 * state has a bit of 0xa set. In state 2 a shown focus is selected instead, or, if none is
	 * shown, the current sim walks to the tile under the view centre.
	 */
	private void updateScroll(int s) {
		int sx = 0;
		int sy = 0;

		HudScreen hs = HudScreen.instance;

		if (hs.keyStateOf(256) != 2 && hs.keyStateOf(512) != 2) {
			// Adjust direction via UI buttons
			if ((hs.keyStateOf(1) & 0xa) != 0)
				sy = -1;
			if ((hs.keyStateOf(2) & 0xa) != 0)
				sy = 1;
			if ((hs.keyStateOf(4) & 0xa) != 0)
				sx = -1;
			if ((hs.keyStateOf(8) & 0xa) != 0)
				sx = 1;
		} else if (!updateFocusPopup(s) && cameraReady && !SimsApp.current.sim.walking
				&& (SimsApp.current.flags & 0x20) == 0) {
			// Walk the sim to the tile under the camera center
			int[] center = getCameraCenter();
			SimsApp.current.sim.queueMove(center[0], center[1]);
		}

		setScrollDirs(sx, sy);
		// From rest the first step is 8 pixels, and later steps add 1.
		int bm = ((scrollX == 0 && scrollY == 0) ? 8 : 1);

		// Apply acceleration, restart it when the direction changes
		int stepX = sx * bm;
		// Holding one direction from rest gives 8, 9, 10 and so on up to 16. Releasing gives a
		// step of 0 and a stop at once. Reversing at 12 gives -1, since the speed resets to the
		// new step whenever its size would not grow.
		int nextX = scrollX + stepX;
		if (Math.abs(nextX) > Math.abs(scrollX))
			scrollX = nextX;
		else
			scrollX = stepX;
		int stepY = sy * bm;
		int nextY = scrollY + stepY;
		if (Math.abs(nextY) > Math.abs(scrollY))
			scrollY = nextY;
		else
			scrollY = stepY;

		// Cap speed
		scrollX = Math.max(-16, Math.min(16, scrollX));
		scrollY = Math.max(-16, Math.min(16, scrollY));

		// Keep the camera center on the map
		if (scrollX != 0 || scrollY != 0) {
			// The whole move is dropped unless the tile under the new view centre is on the map.
			int[] tspot = MediaUtils.screenToTile(cameraX + ScreenLayout.halfContentWidth
					+ scrollX, cameraY + ScreenLayout.halfContentHeight + scrollY);
			if (inBounds(tspot[0], tspot[1])) {
				cameraX += scrollX;
				cameraY += scrollY;
			}
		}
		// Set after the first scroll pass, which ends tick's recentring on the current sim.
		this.cameraReady = true;
	}

	/**
	 * Tests 14 tile offsets around the centre tile, from (2,2) down to (-1,-1), skipping the
	 * current sim and actors without bounds. The first actor whose bounds box holds the view
	 * centre point wins. Failing that, the first actor whose box, widened by 8 pixels on every
	 * side, holds it is used.
	 */
	private void focusNearest() {
		Actor exact = null;
		Actor nearby = null;
		// Get world coordinates
		int[] worldCenter = getCameraCenter();
		int focalx = (cameraX + ScreenLayout.halfContentWidth);
		int focaly = (cameraY + ScreenLayout.halfContentHeight);
		// Tile offsets around the center, in search order
		byte[][] elemSearch = { { 2, 2 }, { 2, 1 }, { 1, 2 }, { 1, 1 },
				{ 2, 0 }, { 0, 2 }, { 1, 0 }, { 0, 1 }, { 0, 0 }, { 1, -1 },
				{ -1, 1 }, { -1, 0 }, { 0, -1 }, { -1, -1 } };
		for (int i = 0; i < elemSearch.length; i++) {
			int cx = elemSearch[i][0] + worldCenter[0];
			int cy = elemSearch[i][1] + worldCenter[1];
			if (cx < 0 || cy < 0 || cx >= 100 || cy >= 100)
				continue;
			Actor go = null;
			if (inBounds(cx, cy))
				go = getObjectAt(cx, cy);
			// Ignore the current sim
			if (go != null && go != SimsApp.current.sim && go.bounds != null) {
				// Point in box
				TreeNode os = go.bounds;
				int tw = os.width;
				int th = os.height;
				// When flipped, the anchor is mirrored: width 20 and anchorX 5 give a left edge of
				// x - 15.
				int loc_x = os.x - (os.flipped ? tw - os.anchorX : os.anchorX);
				int loc_y = os.y - os.anchorY;
				if (focalx >= loc_x && focalx <= loc_x + tw && focaly >= loc_y
						&& focaly <= loc_y + th) {
					// Exact Point in box found
					exact = go;
					break;
				} else if (nearby == null) {
					// check for slight movement
					int incx = focalx + 8;
					int incy = focaly + 8;
					int incw = tw + 16;
					int inch = th + 16;
					if (incx >= loc_x && incx <= loc_x + incw && incy >= loc_y
							&& incy <= loc_y + inch) {
						// Point in enlarged box found
						nearby = go;
						// Do not break, continue looking for exact point
					}
				}
			}
		}

		if (exact == null)
			exact = nearby;

		// Set focus
		if (exact != null) {
			showFocus(exact);
		}
	}
	
	/**
	 * Returns true while the arrow is shown, so updateScroll does not also walk the sim. An
	 * excluded id drops the focus; any other focus is selected.
	 */
	private boolean updateFocusPopup(int s) {
		// Only while the focus arrow is shown
		if (showArrow == true) {
			if ((SimsApp.current.isExcluded(focus.id))) {
				showArrow = false;
				focus = null;
				return true;
			}
			SimsApp.current.selectActor(focus);
			return true;
		}
		return false;
	}
	
	/**
	 * A new focus is refused when it has the current sim's type, an id from 39 to 55, or an
	 * excluded id. Refocusing the same actor only extends its 100 ms life.
	 */
	private final void showFocus(Actor go) {
		// Show focus object
		if (go != focus) {
			if (go.type == SimsApp.current.sim.type
					|| (go.id > 38 && go.id < 56)) {
				return;
			}
			if ((SimsApp.current.isExcluded(go.id)))
				return;
			focus = go;
			focusStart = System.currentTimeMillis();
			focusDuration = 100L;
			showArrow = true;
			int[] focusPos = getFocusPosition(focus);
			if (focusPos != null) {
				bobOffset = 0;
				bobReverse = false;
			}
		} else if (go != null) {
			// Keep the current focus alive
			focusStart = System.currentTimeMillis();
			focusDuration = 100L;
		}
	}

	/**
	 * Top middle of the bounds box in view pixels: x 100, width 20 and anchorX 5 unflipped give
	 * left 95 and 105 - cameraX.
	 */
	public final int[] getFocusPosition(Actor go) {
		// Get arrow/label position
		TreeNode os = go.bounds;
		int left = os.x - (os.flipped ? os.width - os.anchorX : os.anchorX);
		int[] pos = new int[] {
				// Top Middle
				left + os.width / 2, os.y - os.anchorY };
		pos[0] -= cameraX;
		pos[1] -= cameraY;
		return pos;
	}

	/**
	 * Any exception is printed and stops loading, keeping the actors added so far; actors that
	 * addObject refuses are dropped without notice.
	 */
	public final void loadObjects() {
		try{
			byte[] loadData = MediaUtils.loadGlobalData(loadIndex);
			Vector contentObj = Actor.loadAll(loadData);
			Enumeration content = contentObj.elements();
			Actor go = null;
			while(content.hasMoreElements()){
				go = (Actor)content.nextElement();
				addObject(go);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The camera is placed so that the actor's tile, plus a sim's draw offset, sits at the content
	 * centre. A screen point of (300,200) with half sizes 88 and 104 gives a camera of (212,96).
	 */
	private final void centerOn(Actor go){
		int[] targetCenter = 
			MediaUtils.tileToScreen(go.tileX, go.tileY);
		
		// Adjust for offset
		if(go instanceof Sim){
			int[] drawOff = ((Sim)go).getDrawOffset();
			targetCenter[0] += drawOff[0];
			targetCenter[1] += drawOff[1];
		}
		targetCenter[0] -= ScreenLayout.halfContentWidth;
		targetCenter[1] -= ScreenLayout.halfContentHeight;
		cameraX = targetCenter[0];
		cameraY = targetCenter[1];
	}
	
	public final int[] getCameraCenter(){
		return MediaUtils.screenToTile(
				cameraX + ScreenLayout.halfContentWidth, 
				cameraY + ScreenLayout.halfContentHeight);
	}
	
	/**
	 * A cell counts as blocked when it is off the map, occupied, or not walkable.
	 */
	public final boolean isBlocked(int x, int y){
		// Map boundary
		if(!inBounds(x, y) || grid[x][y] != (byte)(-1)
				|| !isWalkable(x, y)){
			return true;
		}
		return false;
	}
	
	/**
	 * Collects the 4-connected region of tiles whose 0x80 bit is set and whose low 7 bits equal
	 * curType, so 0x83 matches type 3. Revisits are found by a linear scan of path, and the
	 * recursion depth grows with the region size.
	 */
	public final void floodFill(byte curType, int sx, int sy, Vector path){
		// If outside the bounds of the map, return now
		if(!inBounds(sx, sy))
			return;
		// Check tile type
		byte tid = tileAt(sx, sy);
		
		if((tid & 0x80) != 0){
			tid &= (byte)(~0x80);
			if((tid) == curType){
				// Ensure that we haven't been here before
				for(int idx = 0; idx < path.size(); idx++){
					PathNode node = (PathNode)path.elementAt(idx);
					if(node.col == sx && node.row == sy)
						return;
				}
				
				// Add this position
				path.addElement(PathNode.createGridNode(null, sx, sy, false, 1, 0));
				// Walk path
				floodFill(curType, sx + 1, sy, path);
				floodFill(curType, sx - 1, sy, path);
				floodFill(curType, sx, sy + 1, path);
				floodFill(curType, sx, sy - 1, path);
			}
		}
	}
	
	public final Actor getObjectById(int targetId){
		// -1 means no actor.
		if(targetId == -1)
			return null;
		return(Actor)objects.get(new Integer(targetId));
	}
	
	public static final void resetGraphics(){
		MessageDialog.loadSprites();
	}
	
	/**
	 * Each arrow uses its base frame (3 north, 6 east, 4 south, 5 west) plus 4 while scrolling
	 * that way, so north scrolling draws frame 7 and east frame 10.
	 */
	public static final void drawCompass(Graphics g) {
		int arrowWidth = MessageDialog.sprites.frameWidth(7);
		int arrowHeight = MessageDialog.sprites.frameHeight(7);
		
		// Scroll arrows on each side of the screen
		int ox = ScreenLayout.contentWidth;
		int oy = ScreenLayout.contentHeight + Layout.compassBottomOffset;
		int midx = (ox - arrowWidth) / 2 + 2;
		int midy = (oy - arrowWidth) / 2 + 2;
		// North
		MessageDialog.sprites.drawFrame(g, 3 + ((scrollDirs & 1) << 2), midx, 1, false, 0);
		// East
		MessageDialog.sprites.drawFrame(g, 6 + ((scrollDirs & 8) >> 1), ox - arrowHeight - 1, midy, false, 0);
		// South
		MessageDialog.sprites.drawFrame(g, 4 + ((scrollDirs & 2) << 1), midx, oy - arrowHeight - 1, false, 0);
		// West
		MessageDialog.sprites.drawFrame(g, 5 + (scrollDirs & 4), 1, midy, false, 0);
	}

	public static final void setScrollDirs(int sx, int sy) {
		scrollDirs = 0;
		if (sy < 0)
			scrollDirs |= 1;
		if (sy > 0)
			scrollDirs |= 2;
		if (sx < 0)
			scrollDirs |= 4;
		if (sx > 0)
			scrollDirs |= 8;
	}
}
