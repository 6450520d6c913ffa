/*
 * Sim is an Actor driven by a FIFO action queue: each queue* method appends a Vector whose first
 * element is an Integer state code followed by that code's arguments, and updateState pops one
 * entry whenever state is -1. It then runs that state's handler on each later tick until the
 * handler sets state back to -1. The flags bitmask holds one bit per state, set once a state's
 * start-up work has run and cleared when it ends or must restart. paint draws a plumb bob over a
 * selected Sim and, for 3000 ms after a show*Icon call, a need or thought icon that drifts upward;
 * loadImages must run first so those static images exist.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.SimsApp;

public final class Sim extends Actor {

	private static Image thoughtStrip;
	private static Image plumbBob;
	private static Image needsMinusStrip;
	private static Image needsPlusStrip;
	private static Image[] doubleIcons;
	public boolean selected;
	
	private int state;
	private int flags;
	private int targetX;
	private int targetY;
	private int pendingCommand;
	private Actor target;
	private Vector actionQueue;
	private boolean targetFlag;
	private boolean waitingFlag = false;
	private boolean active = false;

	// Needs Icons
	private byte bubbleType;
	/**
	 * Milliseconds the current icon has been on screen. 0 means a show*Icon call has just asked
	 * for one, and 3000 or more hides it, which is why the constructor starts it at 3000.
	 */
	private long bubbleElapsed;
	private long bubbleStartTime;
	private int bubbleFrame;
	/**
	 * Walking progress read by getDrawOffset, scaled so that a value of 256 would shift the sprite
	 * by a whole 16 by 8 pixel tile step; refreshed from updateTimer(500) while walking.
	 */
	private int stepProgress;
	private int savedX;
	private int savedY;
	public boolean walking = false;

	/**
	 * Must run before any Sim is painted, because the draw helpers read these static strips and
	 * the plumb bob image.
	 */
	public static final void loadImages()
	{
		thoughtStrip = MediaUtils.loadImage("thoughts/Thought_Skills_Strip", true);
		plumbBob = MediaUtils.loadImage("plumb_bob", true);
		needsMinusStrip = MediaUtils.loadImage("needs_icons/NeedsIcons_minus_Strip", true);
		needsPlusStrip = MediaUtils.loadImage("needs_icons/NeedsIcons_plus_Strip", true);
		doubleIcons = new Image[2];
		doubleIcons[0] = MediaUtils.loadImage("thoughts/DoublePlus", true);
		doubleIcons[1] = MediaUtils.loadImage("thoughts/DoubleMinus",true);
	}

	/**
	 * Starts idle (state -1) with an empty queue and the icon hidden. Animation 6 is the one this
	 * class returns to whenever movement stops; 5 is used while moving.
	 */
	public Sim(int id, int resourceId, boolean selected,
			final int nameStringId) {
		super(id, resourceId, 0, 0, true, nameStringId);
		state = -1;
		actionQueue = new Vector();
		this.selected = selected;
		bubbleElapsed = 3000;
		stepProgress=0;
		playAnimation(6,true,0);
	}

	/**
	 * Pixel offset for the sprite: the partial step toward the next tile plus a constant 8 px
	 * down. Example: direction 0 with stepProgress 128 gives (16*128)>>8 = 8 and (8*128)>>8 = 4,
	 * so {8, 12}; with stepProgress 0 it is {0, 8}.
	 */
	public final int[] getDrawOffset()
	{
		int offX = 0;
		int offY = 0;
		if(stepProgress!=0)
		{
			switch(direction){
			case 0://NW
				offX=1;
				offY=1;
				break;
			case 1://NE
				offX=1;
				offY=-1;
				break;
			case 2://SE
				offX=-1;
				offY=-1;
				break;
			case 3://SW
				offX=-1;
				offY=1;
				break;
			}
			offX=(16*offX*stepProgress)>>8;
			offY=(8*offY*stepProgress)>>8;
		}
		offY+=8;
		return new int[]{offX,offY};
	}
	
	/**
	 * Pops the head entry and copies its arguments into the fields the matching state reads. Code
	 * 0 takes two Integers for targetX and targetY, 1 takes an Actor, 2 an Actor and a Boolean,
	 * and 6 an Integer; other codes carry nothing. An empty queue yields -1, so the Sim stays
	 * idle.
	 */
	private int dequeueAction() {
		int newState = -1;
		if (!actionQueue.isEmpty()) {
			Enumeration enumeration = ((Vector) actionQueue.elementAt(0))
					.elements();
			actionQueue.removeElementAt(0);
			newState = ((Integer) enumeration.nextElement()).intValue();
			switch (newState) {
			case 0:
				targetX = ((Integer) enumeration.nextElement()).intValue();
				targetY = ((Integer) enumeration.nextElement()).intValue();
				break;

			case 1:
				target = (Actor) enumeration.nextElement();
				break;

			case 2:
				target = (Actor) enumeration.nextElement();
				targetFlag = ((Boolean) enumeration.nextElement())
						.booleanValue();
				break;
				
			case 6:
				pendingCommand = ((Integer) enumeration.nextElement())
						.intValue();
				break;
			}
		}
		return newState;
	}

	/**
	 * Called each tick. A state popped in case -1 only starts running on the next call, and
	 * handlers return to -1 when done so the next queued action can start.
	 */
	public final void updateState(final int elapsedTime) {
		switch (state) {
		case -1:
			state = dequeueAction();
			break;

		case 0:
			moveTo(targetX, targetY);
			break;

		case 1:
			handleInteraction(target);
			break;

		case 2:
			moveToward(target, !targetFlag, false);
			break;

		case 3:
			state = -1;
			break;

		case 4:
			SimsApp.current.openSocialMenu(true);
			state = -1;
			break;

		// cancelQueue also sets state to -1, so this runs once.
		case 5:
			cancelQueue();
			SimsApp.current.releaseMember(id - 56);
			break;
			
		// Turns one quarter step per tick toward direction pendingCommand and ends once facing it.
		case 6:
			if(!turnTowards(this, pendingCommand))
				state = -1;
			break;

		default:
			break;
		}
		// While walking and active, the step ends after 500 ms. The offset is cleared, placeObject
		// is called with the current tile, and the tile is set to savedX and savedY; waitingFlag
		// also returns the Sim to its idle animation.
		if (walking) {
			if (active && hasElapsed(500)) {
				stepProgress = 0;
				IsoMap.instance.placeObject(this, tileX, tileY, false);
				setTileX(savedX);
				setTileY(savedY);
				clearTarget();
				if (waitingFlag)
					resetState();
			} else {
				stepProgress = updateTimer(500);
			}
		}
		super.updateState(elapsedTime);
	}

	private void resetState() {
		playAnimation(6,true,0);
		clearTarget();
		walking = false;
		waitingFlag = false;
		active = false;
	}

	/**
	 * The plumb bob sits 75 px above the step-adjusted position. The first paint after a show*Icon
	 * call only stamps the start time (elapsed becomes 1); later paints add wall-clock time, so
	 * icon timing follows paint calls, not updateState.
	 */
	public final void paint(int offsetX, int offsetY,
			Graphics g) {
		if(selected)
		{
			int[] pbd = getDrawOffset();
			pbd[0]+=offsetX;
			pbd[1]+=(offsetY-75);
			drawPlumbBob(pbd[0],pbd[1], g);
		}
		if (bubbleElapsed < 3000) {
			if (bubbleElapsed == 0) {
				bubbleElapsed += 1;
				bubbleStartTime = System.currentTimeMillis();
			} else {
				bubbleElapsed += System.currentTimeMillis()
						- bubbleStartTime;
				bubbleStartTime = System.currentTimeMillis();
			}
			int anchorX = 0;
			int anchorY = 5;
			if (sprite != null) {
				anchorX += sprite.getWidth() / 2;
				anchorY -= sprite.getHeight();
			}
			if (bubbleType != 0) {
				// The icon rises 1 px per 100 ms from just above the sprite. At 1500 ms it is 15
				// px above anchorY, and it vanishes at 3000 ms, 30 px up.
				int needIconY = (int)(anchorY - bubbleElapsed / 100);
				// Type 1 draws a plus icon, 2 a thought bubble, and any other non-zero type (3
				// from showMinusIcon) a minus icon. The icon helpers centre on their point, so
				// plus and minus are shifted 10 px left.
				if (bubbleType == 1)
					drawPlusIcon(offsetX + anchorX - 10, offsetY + needIconY, g);
				else if(bubbleType == 2)
					drawThoughtBubble(offsetX + anchorX, offsetY + needIconY, g);
				else
					drawMinusIcon(offsetX + anchorX - 10, offsetY + needIconY, g);
			}
		}
	}

	/**
	 * Each show call restarts the 3000 ms display, using bubbleFrame as the strip frame.
	 */
	public final void showPlusIcon(int iconId) {
		bubbleType = 1;
		bubbleFrame = iconId;
		bubbleElapsed = 0;
	}

	public final void showMinusIcon(int iconId) {
		bubbleType = 3;
		bubbleFrame = iconId;
		bubbleElapsed = 0;
	}

	public final void showThoughtIcon(int iconId) {
		bubbleType = 2;
		bubbleFrame = iconId;
		bubbleElapsed = 0;
	}

	/**
	 * True while an action is running or more are queued.
	 */
	public final boolean hasPendingAction() {
		if(state!=-1||!actionQueue.isEmpty())
			return true;
		return false;
	}

	/**
	 * Adds the walking offset on top of the base anchor, so the sprite slides between tiles.
	 */
	public final void applyDrawOffset()
	{
		super.applyDrawOffset();
		int[] drawOffset = getDrawOffset();
		sprite.anchorX+=drawOffset[0];
		sprite.anchorY+=drawOffset[1];
	}

	/**
	 * One bit per state code, so state 1 uses bit value 2. For state -1, Java masks the shift
	 * count to 31, so the idle state maps to the top bit.
	 */
	private void setFlag(int flag) {
		flags |= 1 << flag;
	}

	private void clearFlag(int flag) {
		flags &= ~(1 << flag);
	}

	private boolean hasFlag(int flag) {
		if ((flags & 1 << flag) != 0)
			return true;
		return false;
	}

	private void setCurrentFlag() {
		setFlag(state);
	}

	private void clearCurrentFlag() {
		clearFlag(state);
	}

	private boolean hasCurrentFlag() {
		return hasFlag(state);
	}

	public final void queueMove(int destX, int destY) {
		Vector queueEntry = new Vector();
		queueEntry.addElement(new Integer(0));
		queueEntry.addElement(new Integer(destX));
		queueEntry.addElement(new Integer(destY));
		actionQueue.addElement(queueEntry);
	}

	public final boolean queueFollow(Actor target) {
		Vector queueEntry = new Vector();
		queueEntry.addElement(new Integer(1));
		queueEntry.addElement(target);
		actionQueue.addElement(queueEntry);
		return true;
	}

	public final boolean queueState(int value) {
		Vector queueEntry = new Vector();
		queueEntry.addElement(new Integer(value));
		actionQueue.addElement(queueEntry);
		return true;
	}
	
	/**
	 * The running state's bit is cleared before state becomes -1. Otherwise the idle bit would be
	 * cleared instead, and the old state's bit would make a later action of that kind skip its
	 * start-up.
	 */
	public final void cancelQueue() {
		actionQueue.removeAllElements();
		clearCurrentFlag();
		state = -1;
		if (walking) {
			resetState();
			releaseSlot();
			setIdle(2);
		}
	}

	/**
	 * minDist is stored as targetFlag, and state 2 passes its negation as invertDir. So true makes
	 * the Sim face the slot point, and false makes it face away.
	 */
	public final boolean queueFollowOnce(Actor target, boolean minDist) {
		Vector queueEntry = new Vector();
		queueEntry.addElement(new Integer(2));
		queueEntry.addElement(target);
		queueEntry.addElement(new Boolean(minDist));
		actionQueue.addElement(queueEntry);
		return true;
	}
	
	public final void queueCommand(final int commandId)
	{
		Vector queueEntry = new Vector();
		queueEntry.addElement(new Integer(6));
		queueEntry.addElement(new Integer(commandId));
		actionQueue.addElement(queueEntry);
	}

	/**
	 * Turns the Sim (or, with reverse, the target) one step toward the other actor's slot point;
	 * getSlotPoint gives that point relative to the actor's tile. State stays 2 while tryDirection
	 * reports more turning is needed, and drops to -1 once facing or when no slot is set.
	 */
	private void moveToward(Actor target, boolean invertDir, boolean reverse) {
		Actor secondOfPair = this;
		final int actorSlot;
		if (reverse) {
			secondOfPair = target;
			target = this;
			actorSlot = findSlot(secondOfPair.key);
		} else {
			actorSlot = secondOfPair.slotData[9];
		}
		boolean moved = false;
		if(actorSlot!=-1)
		{
			int[] targetPt = target.getSlotPoint(actorSlot);
			targetPt[0]+=target.tileX;
			targetPt[1]+=target.tileY;	
			moved = tryDirection(secondOfPair, targetPt[0], targetPt[1], invertDir);
		}
		if (!moved)
			state = -1;
	}

	/**
	 * Runs each tick of state 1. The first tick (bit unset) claims the first target slot i,
	 * counting up from 0 below getTargetCount, that is not taken and that assign accepts, and
	 * stores i in slotData[9]. Later ticks walk toward the tile at slot offset slotData[8]; on
	 * arrival the slot is written into target.slots and the interaction ends through the cancel
	 * block.
	 */
	private void handleInteraction(Actor target) {
		Actor selected;
		boolean cancel;
		selected = this;
		cancel = false;
		if (target.checkFlag(1)) {
			cancel = true;
		} else {
			if (!hasCurrentFlag()) {
				boolean failedSlot = false;
				for (int i = 0; i < target.getTargetCount(); i++)
					if (target.isSlotTaken(i, selected.key)) {
						failedSlot = true;
					} else {
						selected.slotData[9] = i;
						if (target.assign(selected)) {
							if (selected instanceof Sim) {
								((Sim) selected).playAnimation(5,true,0);
								((Sim) selected).walking = true;
							}
							setCurrentFlag();
							selected.setStatus(2);
							failedSlot = false;
							break;
						}
						failedSlot = true;
					}
				if (failedSlot) {
					if (selected instanceof Sim) {
						if (((Sim) selected).selected){
							SimsApp.current.finishAction(true,false);
							MessageDialog.show(new MessageDialog(HudScreen.instance.getString(334)),2000);
						}
					}
					selected.slotData[9] = -1;
					cancel = true;
				}
			}
			if (!cancel) {
				// The slot offset is relative to the target's tile, so the target's position is
				// added.
				int[] tp = target.getSlotOffset(selected.slotData[8]);
				tp[0]+=target.tileX;
				tp[1]+=target.tileY;
				if (selected.canReach(tp[0], tp[1], 0)) {
					int targetSlot = selected.slotData[9];
					if (!target.isSlotTaken(targetSlot, selected.key)) {
						target.slots[targetSlot] = selected.key;
					} else {
						cancel = true;
					}
					cancel = true;
				} else if (!tryMove(tp[0], tp[1])) {
					selected.releaseSlot();
					selected.setIdle(2);
					if (selected instanceof Sim)
						((Sim) selected).playAnimation(6,true,0);
					final int targetSlot = selected.slotData[9];
					if (!target.isSlotTaken(targetSlot, selected.key)
							&& IsoMap.instance.isBlocked(tp[0],
									tp[1])) {
						clearCurrentFlag();
						return;
					}
					if (target.isSlotTaken(targetSlot, selected.key)) {
						clearCurrentFlag();
						return;
					}
					
					// Otherwise this looks for another free slot whose tile has a path. On
					// success, slotData[8] and [9] switch to it and the walk continues next tick.
					int count = target.getSlotCount();
					for (int i = 0; i < count; i++) {
						int slotId = target.getSlotId(i);
						if (!target.isSlotTaken(slotId, selected.key)) {
							int[] pt = target.getSlotOffset(i);
							pt[0] += target.tileX;
							pt[1] += target.tileY;
							selected.setTarget(pt[0], pt[1]);
							if (selected.isPathFound()) {
								selected.slotData[8] = i;
								selected.slotData[9] = slotId;
								return;
							}
						}
					}

					// No slot is reachable: a selected Sim gets finishAction and message string
					// 334 for 2000 ms before the action is dropped.
					if (selected instanceof Sim) {
						if (((Sim) selected).selected){
							SimsApp.current.finishAction(true,false);
							MessageDialog.show(new MessageDialog(HudScreen.instance.getString(334)),2000);
						}
					}
					cancel = true;
				}else if (!selected.checkFlag(2)) {
					if (selected instanceof Sim)
						((Sim) selected).playAnimation(5,true,0);
					selected.setStatus(2);
				}
			}
		}
		// Common exit: release the slot, stop walking, clear this state's bit and return to idle.
		if (cancel) {
			selected.releaseSlot();
			if (selected instanceof Sim){
				((Sim) selected).playAnimation(6,true,0);
				((Sim) selected).walking = false;
			}
			clearCurrentFlag();
			state = -1;
			selected.setIdle(2);
		}
	}

	/**
	 * Runs each tick of state 0. The first tick starts the walking animation and sets the state
	 * bit; canReach ends the move, and a failed step shows message 334 only for the selected Sim.
	 */
	private void moveTo(int x, int y) {
		Actor selected = this;
		int tx = x;
		int ty = y;
		if (!hasCurrentFlag()) {
			if (selected instanceof Sim){
				((Sim) selected).playAnimation(5,true,0);
				((Sim) selected).walking = true;
			}
			setCurrentFlag();
			selected.setStatus(2);
		}
		if (selected.canReach(tx, ty, 0)) {
			selected.releaseSlot();
			if (selected instanceof Sim){
				((Sim) selected).playAnimation(6,true,0);
				((Sim) selected).walking = false;
			}
			clearCurrentFlag();
			state = -1;
			selected.setIdle(2);
		} else if (!tryMove(tx, ty)) {
			selected.releaseSlot();
			if (selected instanceof Sim){
				((Sim) selected).playAnimation(6,true,0);
				((Sim) selected).walking = false;
			}
			if (selected instanceof Sim) {
				if (((Sim) selected).selected)
					MessageDialog.show(new MessageDialog(HudScreen.instance.getString(334)),2000);
			}
			clearCurrentFlag();
			selected.setIdle(2);
			if (!(selected instanceof Sim))
				state = -1;
			// Only a selected Sim gives up here. Any other Sim keeps state 0 with its bit cleared,
			// so the next tick starts the move again.
			if (selected instanceof Sim)
				if (((Sim) selected).selected)
					state = -1;
		}
	}

	/**
	 * Finds a path if none is set, then handles one step: it first turns toward the next tile from
	 * getOffset, and once facing and 500 ms have elapsed, it moves the tile and passes the old
	 * tile to placeObject. Returns false only when no path exists or a step throws.
	 */
	private boolean tryMove(int x, int y) {
		boolean failed;
		Actor sim = this;
		failed = false;
		int ox = tileX;
		int oy = tileY;
		if (!sim.isPathFound()) {
			sim.setTarget(x, y);
		}
		if (!sim.isPathFound()) {
			failed = true;
		} else {
			try {
				int[] off = sim.getOffset();
				if (tryDirection(sim, sim.tileX + off[0],
						sim.tileY + off[1], false))
					sim.clearTarget();
				else if (sim.hasElapsed(500)){
					sim.setTileX(sim.tileX+off[0]);
					sim.setTileY(sim.tileY+off[1]);
					IsoMap.instance.placeObject(sim, ox, oy, false);
					sim.clearTarget();
				}
			} catch (Exception err) {
				failed = true;
			}
		}
		if (!failed)
			return true;
		return false;
	}

	/**
	 * Picks the quarter direction from the tile delta: dx=3, dy=1 gives 0, and dx=1, dy=3 gives 3.
	 * invert swaps 0 with 2 and 1 with 3.
	 */
	private boolean tryDirection(Actor actor, int x, int y, boolean invert) {
		int direction = 0;
		int dx = x - actor.tileX;
		int dy = y - actor.tileY;
		if (dx > dy) {
			if (dx > -dy)
				direction = 0;
			else
				direction = 1;
		} else if (dx > -dy)
			direction = 3;
		else
			direction = 2;
		if(invert)
		switch(direction)
		{
		case 0:
			direction = 2;
			break;
		case 1:
			direction = 3;
			break;
		case 2:
			direction = 0;
			break;
		case 3:
			direction = 1;
			break;
		}
		return turnTowards(actor, direction);
	}

	/**
	 * Turns one quarter step per call: +1 when the target is one step ahead (diff 1), otherwise
	 * +3. Example: from 0 to 2, diff is 2, so it turns by +3 and returns true because another call
	 * is needed; it returns false once facing.
	 */
	private boolean turnTowards(Actor actor, int direction)
	{
		if (actor.direction != direction) {
			int diff = direction - actor.direction;
			diff += 4;
			diff %= 4;
			if (diff == 1)
				actor.turn(actor.direction + 1);
			else
				actor.turn(actor.direction + 3);
			if (actor.direction != direction)
				return true;
			else			
				return false;
		}
		return false;
	}
	
	/**
	 * Frames are 32 by 19 and stacked vertically. Clipping to one frame and drawing the strip
	 * bubbleFrame*19 px higher shows just that frame; frame 2, for example, is drawn at drawY-38.
	 * The caller's clip is restored afterwards.
	 */
	private final void drawThoughtBubble(int x, int y, Graphics g) {
		boolean invert;
		invert = false;
		int spriteW;
		int spriteH;
		int drawX;
		int drawY;
		int frameY;
		spriteW = 32;
		spriteH = 19;
		drawX = x - spriteW / 2;
		drawY = y - spriteH / 2;
		frameY = bubbleFrame;
		int[] clip = MediaUtils.getClip(g);
		g.setClip(drawX, drawY, spriteW, spriteH);
		g.drawImage(thoughtStrip, drawX, drawY - frameY  * spriteH, Graphics.TOP | Graphics.LEFT);

		g.setClip(clip[0],clip[1],clip[2],clip[3]);
	}

	private final void drawPlumbBob(final int drawX, final int drawY, final Graphics g)
	{
		// Drawn only while progressStep is negative.
		byte plumbState = SimsApp.current.progressStep;
		if(plumbState<0)
			g.drawImage(plumbBob, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * The plus strip holds 7 frames stacked vertically, so frame height is the image height
	 * divided by 7.
	 */
	private final void drawPlusIcon(int x, int y, Graphics g) {
		int actionId = bubbleFrame;
		int spriteW = needsPlusStrip.getWidth();
		int spriteH = needsPlusStrip.getHeight();
		spriteH /= 7;
		int drawX = x - spriteW / 2;
		int drawY = y - spriteH / 2;
		int frameY = actionId;
		int[] clip = MediaUtils.getClip(g);
		g.setClip(drawX, drawY, spriteW, spriteH);
		g.drawImage(needsPlusStrip, drawX, drawY - frameY
				* spriteH, Graphics.TOP | Graphics.LEFT);
		g.setClip(clip[0],clip[1],clip[2],clip[3]);
	}

	/**
	 * Uses the same clipping as the thought bubble, but with 32 by 16 frames.
	 */
	private final void drawMinusIcon(int x, int y, Graphics g) {
		int actionId = bubbleFrame;
		int spriteW = 32;
		int spriteH = 16;
		int drawX = x - spriteW / 2;
		int drawY = y - spriteH / 2;
		int frameY = actionId;
		int[] clip = MediaUtils.getClip(g);
		g.setClip(drawX, drawY, spriteW, spriteH);
		g.drawImage(needsMinusStrip, drawX, drawY - frameY
				* spriteH, Graphics.TOP | Graphics.LEFT);
		g.setClip(clip[0],clip[1],clip[2],clip[3]);
	}
}
