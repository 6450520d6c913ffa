/*
 * Runs a life-simulation game as a MIDlet. One worker thread loops in run() and dispatches on the
 * integer state field: splash screens, the start menu, character creation, lot loading, live play
 * (state 9), and the overlays for object actions, the in-game menu, social talk, announcements and
 * pause. In live play each update ticks timers from frameDelta, moves the game clock one minute
 * per clockTimer interval, drains the needs in stats, steps the scripted events in updateEvents
 * and drives the running object action through the subState machine in runActorState. Visitors
 * pass through a queue (queueAction, popPendingAction, addMember) and claim slots recorded as
 * clear bits in absentBits, which also records bought items, upgrades and who is on the lot. Data
 * tables load from a resource, progress is saved as one record-store entry, and most screen text
 * is built from MessageDialog objects kept in the widgets array.
 */
package root;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Timing;
import unnamed.HudScreen;
import unnamed.ScreenLayout;
import unnamed.KeyMapper;
import unnamed.SpriteSheet;
import unnamed.MediaUtils;
import unnamed.Sim;
import unnamed.IsoMap;
import unnamed.Actor;
import unnamed.MessageDialog;
import unnamed.Layout;

public class SimsApp extends MIDlet implements Runnable {
    /**
     * Two rows of 11 resource ids for the player character. createSim picks the row from bit 0 of
     * saveFlags and the column from simLook modulo 11.
     */
    private static final int[][] SIM_IDS;
    /**
     * Set by the constructor so code outside this class can reach the running instance through a
     * static field.
     */
    public static SimsApp current;
    /**
     * Image drawn as the current background or splash. While the pause screen (state 14) is up,
     * prevLogoImage holds the image it replaced, and that image is put back on resume.
     */
    public static Image logoImage;
    public static Image prevLogoImage;
    /**
     * Thought-bubble image for showThought. Setting it to null makes showThought load the image
     * for bubbleKind again and reset the bubble position.
     */
    public static Image thoughtImage;
    /**
     * Per-row icons: itemImages pairs with relIconPos and arrowImages pairs with relIconPosRight.
     * They are indexed by member slot on the relations and social screens, and by 0 for the two
     * arrows on the character-creation screen.
     */
    public static Image[] itemImages;
    public static Image[] arrowImages;
    /**
     * Screen position of the thought bubble. thoughtY starts at thoughtBaseY and rises one pixel
     * per frame in showThought.
     */
    public static int thoughtX;
    public static int thoughtY;
    public static int thoughtBaseY;
    /**
     * Left and right icon positions, six rows of [x, y], filled by updateRelationIcons and
     * handleSimMenu.
     */
    public static int[][] relIconPos;
    public static int[][] relIconPosRight;
    public int[] intTableA;
    /**
     * Resource id per member slot, passed to the Sim constructor in addMember.
     */
    public int[] memberSprites;
    /**
     * Skill progress shown as 0..9, or -1 when none is shown. changeStat derives it from the low
     * 12 bits of a skill, and finishAction resets it when asked to.
     */
    public byte progressStep;
    /**
     * Main state read by run() each frame. Code moves it through setState; only the pause screen
     * and its resume write it directly.
     */
    public int state;
    /**
     * Cycles 0, 1, 2 every 30 ms while flag 0x10000 is set; updatePulse holds it at 0 otherwise.
     */
    public int pulseFrame;
    /**
     * Frames left for blinkTick to flash flag 4. adjustFunds loads it from Layout.fundsBlinkFrames
     * whenever funds change.
     */
    public int blinkTimer;
    /**
     * The player character. createSim rebuilds it whenever gender, look or lot changes.
     */
    public Sim sim;
    /**
     * target is the actor whose option menu is open in state 10. selected is the actor of the
     * running action or the current social partner.
     */
    public Actor target;
    public Actor selected;
    /**
     * Nineteen display slots that clearMenus empties together. Slot 12 holds the clock, 13 the day
     * label or screen header, 14 and 15 the soft-key labels, 17 and 18 the pause texts; lower
     * slots hold the content of the current screen.
     */
    public MessageDialog[] widgets;
    /**
     * Indexed [actor id minus 7][option]. Element 0 is the delay in ms that startEffectTimer
     * loads. After it come stat/amount pairs that applyActionEffects applies once per second.
     */
    private short[][][] actionEffects;
    /**
     * Prices. itemCosts is indexed by item id minus 7. upgradeCosts is indexed directly by the
     * upgrade id, 3..6.
     */
    private short[] itemCosts;
    private short[] upgradeCosts;
    /**
     * Bitmask per member of liked relationGrid topics, tested in rateInteraction.
     */
    private short[] likedTopics;
    /**
     * Per visitor slot 39..54, at index slot minus 39: tile x, tile y, and a command that
     * assignMemberSlot passes to queueCommand.
     */
    private byte[][] slotPositions;
    /**
     * Per object row (actor id minus 7): the first string id of the options, the option count,
     * then for each option the number of stat/amount pairs in actionEffects.
     */
    private byte[][] actionMenus;
    /**
     * Per job, as used below: pay divided by 10, start hour, end hour, required count of good
     * relations, the member slot that offers the job, and five skill levels from index 5.
     */
    private byte[][] jobTable;
    /**
     * Per member, [start hour, end hour] on weekdays. During this span calls report the member
     * unavailable, and a roommate leaves at the start hour and returns after the end hour.
     */
    private byte[][] memberWorkHours;
    /**
     * Per day of week, [member, hour] of a scheduled visit, checked by checkHouseEvents.
     */
    private byte[][] visitSchedule;
    /**
     * Rows of two relationship deltas in points: index 0 is used on success or a liked topic,
     * index 1 otherwise. Callers shift them left by 8 into relationValues units.
     */
    private byte[][] socialEffects;
    /**
     * Per member, the minimum relationship points (0..100) for the roommate option (index 0) and
     * the partner option (index 1).
     */
    private byte[][] commitmentLevels;
    private Thread loopThread;
    /**
     * Last value given to setPaused. It starts true, so the first setPaused(false) counts as a
     * change and starts the loop thread.
     */
    private boolean paused;
    /**
     * Set after the sim is sent to object 38. The outcome is handled in updateGame once the sim
     * has no pending action left.
     */
    private boolean pendingPopup;
    /**
     * lastState is the state before the last setState call; endSocial returns to it. prevState is
     * where the pause screen resumes.
     */
    private int lastState;
    private int prevState;
    /**
     * Runtime bits, never saved. 1 = hours were skipped this update; 2 = a loop sound is on; 4 =
     * blink visible; 0x10 = a clock minute passed; 0x20 = busy; 0x40 = fast clock; 0x80 = restart
     * requested; 0x100/0x200/0x400 = event scheduled / in progress / gain. 0x800 = walk to object
     * 38; 0x1000 = shift due; 0x2000 = no selectable row; 0x10000 = pulse; 0x800000 = action
     * cancelled; 0x1000000 = action cleared; 0x2000000 = action running; 0x4000000 = on shift;
     * 0x8000000 = need crisis.
     */
    public int flags;
    /**
     * Actor id of the running action, or -1 for none. Table rows for the action are actionId minus
     * 7.
     */
    private int actionId;
    /**
     * Option row chosen in the object menu. It selects the actionEffects entry and, for some ids,
     * the branch taken in updateAction.
     */
    private int selectedIndex;
    /**
     * Step of runActorState. 5 means not started; finishAction puts it back to 5.
     */
    private int subState;
    /**
     * Need-crisis kind set by checkNeedsTrigger. 12 means none, 0..5 a short warning, and 6 and up
     * an episode handled by checkActionTimeout.
     */
    private int phase;
    /**
     * Row highlighted last in the in-game menu. showGameMenu passes it as the initial row, so the
     * menu reopens where it was.
     */
    private int menuDefault;
    /**
     * Screen that handleMenu serves: 0..6 are the rows of the in-game menu, 7 is that menu itself.
     */
    private int menuKind;
    /**
     * Page within the current screen. setState resets it to 0 for every new state.
     */
    private int subMenu;
    private int purchaseIndex;
    /**
     * Bubble image choice: 0 plus, 1 minus, any other value the neutral bubble.
     */
    private int bubbleKind;
    /**
     * Member slot 0..5 of the social partner, derived as actor id minus 56.
     */
    private int activeSlot;
    /**
     * Social submenu served in state 12, or -1 outside social play. Value 6 makes the next confirm
     * reopen the root menu after a message.
     */
    private int menuAction;
    /**
     * Facing of both sims saved on entering social play and restored by endSocial.
     */
    private int savedSimDirection;
    private int savedTargetDirection;
    private int lastMenu;
    /**
     * Hour at which a random event is due, 0 for none. startNewDay sets it to 8..20.
     */
    private int eventHour;
    /**
     * Minute at which an unanswered event lapses, 30 minutes after its announcement.
     */
    private int resumeMinute;
    /**
     * Member to queue when the event at object 38 is answered, or -1 for none.
     */
    private int pendingVisitor;
    /**
     * Countdown for start and end animations in runActorState. A negative value means wait until
     * the sim stops walking instead.
     */
    private int targetTimer;
    /**
     * decayTimer counts down the per-option delay before an action becomes effective. tickTimer
     * accumulates ms toward whole seconds of effect.
     */
    private int decayTimer;
    private int tickTimer;
    /**
     * Clock minutes before checkNeedsTrigger evaluates again. It is reloaded to 15 and must fall
     * below 0, so the check runs every 16 game minutes.
     */
    private int cycleCount;
    /**
     * ms left in a need episode. A value of 0 expires on the next frame that has time in it.
     */
    private int cooldown;
    /**
     * clockTimer is the ms until the next game minute. alarmTimer is the ms before some scripted
     * steps may advance; it is decremented at twice the frame time.
     */
    private int clockTimer;
    private int alarmTimer;
    /**
     * Which lot layout to load, from 0 up to 4, offset from fixed resource ids in createLot.
     */
    private int lotIndex;
    /**
     * Member and preferred slot of the spawn taken from the queue, held until the spawn tile is
     * free.
     */
    private int pendingMember;
    private int pendingMemberSlot;
    /**
     * -1 when idle, 0 while waiting for tile (18,7) to clear so pendingMember can be spawned.
     */
    private int commandState;
    /**
     * Members currently created on the lot. With the queue length it is kept at 3 or fewer by the
     * menus and by checkHouseEvents.
     */
    private int memberCount;
    /**
     * Party guests accepted but not yet confirmed. They count toward the limit of 3 in
     * showMemberMenu.
     */
    private int selectedCount;
    /**
     * ms of play time. It advances only in states 9 and 12, and drives the thought bubbles and the
     * member stay limits.
     */
    private long nowTime;
    /**
     * End time of a splash in states 1 and 15. In state 9 it is the time of the last game update,
     * from which frameDelta is measured.
     */
    private long stateDeadline;
    /**
     * ms since the last game update. Every gameplay timer and countdown subtracts it.
     */
    private long frameDelta;
    /**
     * nowTime at which the bubble ends, or 0 for none. Setting it to nowTime minus 1 ends the
     * bubble on the next showThought.
     */
    private long thoughtExpire;
    private long pulseTime;
    private long lastFrameTime;
    /**
     * FIFO of Vectors [command 0, member, slot] consumed by popPendingAction.
     */
    private Vector pendingActions;
    private Actor linkedActor;
    /**
     * Per member slot 0..5: the Sim on the lot, or null when none has been created.
     */
    private Sim[] members;
    /**
     * Slot each member holds: 39..54 once placed, 55 just after spawning, 0 when none.
     */
    private short[] memberSlots;
    /**
     * Per member: 0 free, or the value queueAction gave (1 call, 2 party, 3 visit). During party
     * selection, 2 marks an accepted invite and 4 a declined one.
     */
    private short[] memberState;
    /**
     * memberCooldown is the ms each member waits between idle animations. memberTimer is the idle
     * passes left before a member moves to another slot.
     */
    private int[] memberCooldown;
    private int[] memberTimer;
    /**
     * Rows in the current list. In several lists the last row is a cancel or confirm row that the
     * handlers treat separately.
     */
    private int menuCount;
    private int menuChoice;
    private int prevChoice;
    /**
     * String id of each row, so handlers can map the selected row back to a member (id minus 239)
     * or an item (id minus 116).
     */
    private short[] menuIds;
    /**
     * Bitmask of members met so far, bit n for slot n, set by the scripted steps.
     */
    private int knownMembers;
    /**
     * Saved bits. 1 = second gender row chosen; 2 = alarm set; 4 and 8 = object states that start
     * the hazard loop; 0x10 = hazard loop playing; 0x40 = one missed shift; 0x100 = one-time funds
     * bonus used; 0x200 = party held today; 0x400 and 0x800 = sound choices for two actions;
     * 0x4000 = goal met; 0x8000 = sound on.
     */
    private int saveFlags;
    /**
     * Day of week 0..6, where 5 and 6 count as days off. hour is 0..23 and minute 0..59,
     * normalised by advanceTime.
     */
    private int day;
    private int hour;
    private int minute;
    public int funds;
    /**
     * Goal counter. advanceGoal raises it, showThoughtList shows string 86 plus it while below 15,
     * and checkSocialGoals and invite/answer handling test specific values.
     */
    private int houseLevel;
    /**
     * Held job and open job offer, both indexes into jobTable, -1 for none.
     */
    private int currentJob;
    private int jobOffer;
    /**
     * Day recorded while no shift is due. It lets shifts that cross midnight end only on a later
     * day.
     */
    private int lastDay;
    private int firstNameId;
    private int surnameId;
    private int simLook;
    /**
     * Member slot of the partner and of the roommate, -1 for none.
     */
    private int partnerSlot;
    private int roommateSlot;
    /**
     * Consecutive crisis checks with stats[0] empty or with the hazard on. Reaching 10 requests a
     * restart through flag 0x80.
     */
    private int starvingCycles;
    private int fireCycles;
    /**
     * Scripted step 0..34 read by updateEvents. Steps at 34 or above do nothing.
     */
    private int eventStep;
    /**
     * One bit per id; a set bit means absent or not owned. Bits 3..6 are the upgrades, item ids
     * use their own bit, bits 39..54 are visitor slots (a clear bit means the slot is taken), and
     * bit 56 plus a slot marks a member on the lot.
     */
    private long absentBits;
    /**
     * Uses of each talk topic per member today, [topic 0..13][member]. Capped at 3 by
     * rateInteraction and zeroed by startNewDay.
     */
    private byte[][] relationGrid;
    /**
     * Three current wants as string ids, -1 when empty. pickRandomEvent fills them and
     * clearThoughtSlot empties them when met.
     */
    private short[] thoughtSlots;
    /**
     * Entries 0..5 are needs in 0..5120. Entries 6..10 are skills stored as level<<12 plus
     * progress 0..319 in the low bits, with a maximum of 20480 (level 5).
     */
    private short[] stats;
    /**
     * Per member 0..25600, shown as points 0..100 (value >> 8). The thresholds 3840, 11520 and
     * 17920 are 15, 45 and 70 points.
     */
    private short[] relationValues;
    /**
     * nowTime after which checkHouseEvents sends a member home, 0 for none. It is set 200 s ahead
     * on arrival and whenever stat 4 rises during social play.
     */
    private long[] memberExpire;
    /**
     * Ids unlocked for purchase: values below 7 are upgrades, 7 and above are items. Scripted
     * steps and upgrades add to it, and buyItem removes from it.
     */
    private Vector forSale;
    public static boolean jumpCheat = false;
    /**
     * When set, tickTimers adds 10 s to a single frame and clears the flag again.
     */
    public static boolean skipTimeCheat = false;

    static {
        SIM_IDS = new int[][] {
            {800385, 800387, 800390, 800392, 800394, 800396, 800398, 800400, 800402, 800404, 800406},
            {800408, 800410, 800412, 800414, 800416, 800419, 800421, 800423, 800425, 800427, 800429}
        };
    }

    /**
     * Runs a collection before reading Runtime.freeMemory, so the printed figure is measured after
     * garbage has been collected.
     */
    public static final void logMemory(String s) {
        System.gc();
        System.out.println(new StringBuffer().append(s).append(": ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * Leaves paused at true and state at 0. The first setPaused(false) from startApp therefore
     * starts the loop thread, whose first pass loads everything.
     */
    public SimsApp() {
        logMemory("begin");
        current = this;
        paused = true;
        HudScreen.instance = new HudScreen();
        lastState = -1;
        state = 0;
        Display.getDisplay(this).setCurrent(HudScreen.instance);
        logMemory("MIDlet ctor");
    }

    /**
     * Frame loop. It measures the time since the last frame, builds the pause screen if one was
     * requested, runs one step of the current state, then sleeps, repaints and spins until
     * Layout.frameDuration has passed since the frame began. Any exception ends the loop after a
     * collection.
     */
    public final void run() {
        try {
            while (true) {
                long currentTimeMillis;
                // elapsed only drives sim animations. Game logic uses frameDelta from
                // stateDeadline, so menus and dialogs do not advance game time.
                int elapsed = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastFrameTime);
                lastFrameTime = currentTimeMillis;
                // HudScreen.paused is a request flag that is cleared here once handled. The steps
                // match setPaused(true).
                if (HudScreen.paused) {
                    // The interrupted state is stored only on the first request, so a second
                    // request while already paused keeps the original prevState.
                    if (state != 14) {
                        prevLogoImage = SimsApp.logoImage;
                        SimsApp.logoImage = MediaUtils.loadImage("splashscreens/Sims2Logo", true);
                        prevState = state;
                        state = 14;
                        widgets[17] = null;
                        widgets[17] = new MessageDialog(HudScreen.instance.getString(327), false, 0, Layout.pauseTextY, 16510213, Graphics.TOP | Graphics.HCENTER);
                        widgets[18] = null;
                        widgets[18] = new MessageDialog(HudScreen.instance.getString(212), false, ScreenLayout.contentWidth - Layout.softKeyMargin, Layout.softKeyY, 16510213, Graphics.TOP | Graphics.RIGHT);
                        widgets[18].font = MessageDialog.smallFont;
                        widgets[18].measureText();
                    }
                    // stopSound below silences the hazard loop. Clearing 0x10 lets
                    // updateHazardSound start it again after resume.
                    if ((saveFlags & 0x10) != 0) {
                        saveFlags &= ~0x10;
                    }
                    MediaUtils.stopSound();
                    HudScreen.paused = false;
                }
                switch (state) {
                    // Loads tables, strings and sprites, reads the saved flags, resets the game
                    // fields, shows the first splash for 3 s and moves to state 1.
                    case 0: {
                        loadTables();
                        // Soft-key baseline: the small font height plus 2 px above the bottom
                        // edge.
                        Layout.softKeyY = ScreenLayout.screenHeight - MessageDialog.smallFont.getHeight() - 2;
                        logMemory("LoadTables");
                        HudScreen.instance.loadStrings();
                        logMemory("LoadStringTable");
                        MessageDialog.loadSprites();
                        logMemory("LoadStaticImages");
                        byte[] bs;
                        // The save record starts with version byte 4; a record with any other
                        // first byte is ignored here and in loadGame.
                        if ((bs = readRecord("Save Slot 1")) != null && bs[0] == 4) {
                            try {
                                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs, 1, bs.length - 1));
                                saveFlags = stream.readInt();
                                stream.close();
                            } catch (Exception e1) {
                            }
                        }
                        logMemory("load save game");
                        initGameVariables();
                        logMemory("InitGameVariables");
                        SimsApp.logoImage = MediaUtils.loadImage("splashscreens/ea", false);
                        logMemory("ea splash");
                        widgets[0] = new MessageDialog(HudScreen.instance.getString(44), false, 0, Layout.legalTextY, 0, Graphics.TOP | Graphics.HCENTER);
                        logMemory("legal text");
                        stateDeadline = System.currentTimeMillis() + 3000L;
                        setState(1);
                        HudScreen.instance.visible = true;
                        break;
                    }
                    // The first timeout comes from state 0 (lastState 0). It swaps in the second
                    // splash and re-enters state 1, which sets lastState to 1, so the next timeout
                    // takes the exit path below.
                    case 1:
                        if (stateDeadline < System.currentTimeMillis()) {
                            if (lastState == 0) {
                                SimsApp.logoImage = MediaUtils.loadImage("splashscreens/maxis", false);
                                logMemory("maxis splash");
                                widgets[0] = null;
                                widgets[0] = new MessageDialog(HudScreen.instance.getString(45), false, 0, Layout.legalTextY, 0, Graphics.TOP | Graphics.HCENTER);
                                logMemory("legal text");
                                stateDeadline = System.currentTimeMillis() + 3000L;
                                setState(1);
                                // Sounds load while the second splash is on screen.
                                MediaUtils.loadSounds();
                                logMemory("loadAllSounds");
                                break;
                            }
                            widgets[0] = null;
                            // A JAD property decides whether one more splash (state 15) appears
                            // before the start menu.
                            if ("ON".equals(getAppProperty("ESRB_Logo"))) {
                                setState(15);
                                break;
                            }
                            setState(2);
                        }
                        break;
                    // States 2, 3 and 4 build a screen once and hand over to 5, 6 and 7, which
                    // process its input each frame.
                    case 2:
                        showMenuScreen(state);
                        logMemory("start menu");
                        setState(5);
                        break;
                    case 3:
                        showMenuScreen(state);
                        logMemory("intro");
                        setState(6);
                        break;
                    case 4:
                        showMenuScreen(state);
                        logMemory("select a sim");
                        setState(7);
                        break;
                    // On the character screen the preview sim animates, and the code then falls
                    // through to the shared dialog handling.
                    case 7:
                        sim.updateState(elapsed);
                        // fall through
                    case 5:
                    case 6:
                        MessageDialog.update();
                        menuChoice = MessageDialog.current.getResult();
                        // Keeps the highlighted row of the start menu as its anchor, except on its
                        // confirmation pages (subMenu 1 and 3), the about page (4) and the info
                        // screen (menuKind 6).
                        if (state == 5 && menuKind != 6 && subMenu != 4 && subMenu != 1 && subMenu != 3) {
                            MessageDialog.current.anchorIndex = MessageDialog.current.selectedIndex;
                        }
                        handleMenuState(state);
                        break;
                    // Loads sprites, panels and the lot for the new or loaded game, then starts
                    // live play.
                    case 8:
                        gc();
                        // Sets bits 39 through 54, marking every visitor slot free before any
                        // visitor is placed.
                        absentBits |= 0x7fff8000000000L;
                        Sim.loadImages();
                        logMemory("LoadStaticImages");
                        HudScreen.instance.loadImages();
                        logMemory("InitPanels");
                        loadHouse();
                        logMemory("LoadIsoResources");
                        setState(9);
                        widgets[0] = null;
                        break;
                    case 9:
                        // While a message is open, only the dialog and the sim advance. When it
                        // closes, stateDeadline is reset so reading time is not charged to
                        // frameDelta.
                        if (MessageDialog.busy) {
                            MessageDialog.update();
                            sim.updateState(elapsed);
                            if (!MessageDialog.busy) {
                                stateDeadline = System.currentTimeMillis();
                                // Closing the message also stops the pulse that the scripted steps
                                // start with flag 0x10000.
                                if ((flags & 0x10000) != 0) {
                                    flags &= ~0x10000;
                                }
                            }
                        } else {
                            // Timers tick before updateGame so this update sees this frame's time.
                            // Members move after the game logic has queued or released them.
                            frameDelta = System.currentTimeMillis() - stateDeadline;
                            stateDeadline = System.currentTimeMillis();
                            tickTimers();
                            updateGame();
                            handleGameKeys();
                            updateMembers(elapsed);
                            // Flag 1, set when handleRomance skips three hours, lives for exactly
                            // one update. That gives startNewDay and checkWorkTime one chance to
                            // catch hours that were jumped over.
                            flags &= ~1;
                        }
                        blinkTick();
                        updatePulse();
                        break;
                    // Object option menu opened by selectActor. Nothing happens until the dialog
                    // closes.
                    case 10:
                        MessageDialog.update();
                        if (!MessageDialog.busy) {
                            int result;
                            // The last row is the cancel row added by selectActor, so only results
                            // 0..menuCount-2 pick an option.
                            if ((result = MessageDialog.current.getResult()) < menuCount - 1 && result >= 0) {
                                // A new target, a different option, or an option that was
                                // cancelled before (0x800000) starts an action. Choosing the
                                // running option again on the same target cancels it.
                                if (target != selected || selectedIndex != result || (flags & 0x800000) != 0) {
                                    if (selected != null) {
                                        finishAction(true, true);
                                    }
                                    // subState is still 5 from finishAction, so runActorState
                                    // starts from the walk step. Object 38 also raises 0x800 so
                                    // that updateGame sends the sim there.
                                    selected = target;
                                    linkedActor = IsoMap.instance.getObjectById(linkedObjectFor(target.id));
                                    actionId = target.id;
                                    if (actionId == 38) {
                                        flags |= 0x800;
                                    }
                                    selectedIndex = result;
                                    // 0x2000000 makes updateGame call updateAction. Clearing
                                    // 0x1000000 arms finishAction's cleanup for this action, and
                                    // 0x800000 is cleared so needs are checked afresh.
                                    flags |= 0x2000000;
                                    flags &= ~0x800000;
                                    flags &= 0xfeffffff;
                                } else {
                                    cancelAction();
                                    flags |= 0x800000;
                                }
                            } else if (target == selected) {
                                cancelAction();
                                flags |= 0x800000;
                            }
                            // Every outcome returns to live play, which also resets the frame
                            // timing in setState.
                            setState(9);
                        }
                        blinkTick();
                        updatePulse();
                        break;
                    case 11:
                        MessageDialog.update();
                        handleMenu();
                        showThought(ScreenLayout.contentWidth, Layout.thoughtTop);
                        break;
                    // Social play. Key 1024 leaves from the root menu (menuAction 0) or climbs
                    // from a submenu back to the root.
                    case 12:
                        MessageDialog.update();
                        if (!MessageDialog.busy && !HudScreen.instance.isKeyHeld(1024)) {
                            menuChoice = MessageDialog.current.getResult();
                            handleSocialChoice();
                        } else if (HudScreen.instance.isKeyHeld(1024)) {
                            if (menuAction == 0) {
                                MessageDialog.busy = false;
                                endSocial();
                            } else {
                                MessageDialog.busy = false;
                                openSocialMenu(false);
                            }
                        }
                        showThought(ScreenLayout.contentWidth, Layout.thoughtTop);
                        break;
                    case 13:
                        MessageDialog.update();
                        closeAnnouncement();
                        showThought(ScreenLayout.contentWidth, Layout.thoughtTop);
                        break;
                    // Pause screen. Key 1024 resumes by writing state directly, so lastState and
                    // subMenu keep their values from before the pause.
                    case 14:
                        if (HudScreen.instance.isKeyHeld(1024)) {
                            widgets[17] = null;
                            widgets[18] = null;
                            state = prevState;
                            stateDeadline = System.currentTimeMillis();
                            SimsApp.logoImage = prevLogoImage;
                            MediaUtils.stopSound();
                        }
                        break;
                    // Optional third splash. It uses the same lastState test as state 1, so it
                    // shows one image for 3 s and then opens the start menu.
                    case 15:
                        if (stateDeadline < System.currentTimeMillis()) {
                            if (lastState == 1) {
                                SimsApp.logoImage = MediaUtils.loadImage("splashscreens/esrb", false);
                                stateDeadline = System.currentTimeMillis() + 3000L;
                                setState(15);
                                break;
                            }
                            widgets[0] = null;
                            setState(2);
                        }
                        break;
                    default:
                        break;
                }
                // The sleep gives at least 20 ms per frame. The spin below then pads the frame out
                // to Layout.frameDuration measured from its start.
                Thread.sleep(20L);
                HudScreen.instance.repaint();
                HudScreen.instance.serviceRepaints();
                HudScreen.instance.advanceKeyHistory(false);
                while (System.currentTimeMillis() - currentTimeMillis < Layout.frameDuration) {
                    // wait out the rest of the frame
                }
                // Play time counts only in live play and social talk, so menus, dialogs and pause
                // freeze bubble timers and stay limits.
                if (state != 9 && state != 12) {
                    continue;
                }
                nowTime += System.currentTimeMillis() - currentTimeMillis;
            }
        } catch (Exception e1) {
            // Any exception escaping a frame stops the loop thread for good.
            gc();
            return;
        }
    }

    /**
     * Drops the old sim and collects before loading the new one, so both sets of resources are not
     * held at once.
     */
    public final void createSim() {
        if (sim != null) {
            sim = null;
            gc();
        }
        // Example: bit 0 clear and simLook 3 give SIM_IDS[0][3]; simLook 11 wraps to column 0
        // because each row has 11 entries.
        int gender = (saveFlags & 1) != 0 ? 1 : 0;
        int look = simLook % SIM_IDS[gender].length;
        int resourceId = SIM_IDS[gender][look];
        sim = new Sim(0, resourceId, true, firstNameId);
        sim.setDirection(0);
        sim.setAnimation(19);
        sim.setPose(9);
    }

    /**
     * Level of skill 6..10 as stats >> 12, in 0..5. For example 0x2140 gives 2. Other indexes give
     * -1.
     */
    public final int getSkillLevel(int skill) {
        if (skill >= 6 && skill <= 10) {
            return stats[skill] >> 12;
        }
        return -1;
    }

    /**
     * Raw need value 0..5120 for indexes 0..5, -1 otherwise.
     */
    public final int getNeedValue(int need) {
        if (need >= 0 && need <= 5) {
            return stats[need];
        }
        return -1;
    }

    /**
     * Stores the raw value into any stats entry, bypassing the clamping and level-up handling in
     * changeStat.
     */
    public final void setSkillValue(int skill, int value) {
        stats[skill] = (short) value;
    }

    /**
     * Removes the member from the map and gives its slot bit back. pickRandomSlot and addMember
     * can then reuse the slot, and memberCount drops by one.
     */
    public final void releaseMember(int member) {
        IsoMap.instance.removeObject(members[member]);
        members[member] = null;
        memberExpire[member] = 0L;
        memberCount--;
        if (memberSlots[member] != 0) {
            absentBits |= 1L << memberSlots[member];
            memberSlots[member] = 0;
        }
    }

    /**
     * Shows the pause screen and stops sound through setPaused(true) before telling the platform
     * the MIDlet is finished.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        setPaused(true);
        notifyDestroyed();
    }

    public final void pauseApp() {}

    /**
     * The loop thread starts only when the JAD property Installed-Properly is "true". Otherwise an
     * error alert with timeout -2 (Alert.FOREVER) stays on screen and play never starts.
     */
    public final void checkInstall() {
        String appProperty;
        if ((appProperty = getAppProperty("Installed-Properly")) != null && appProperty.equals("true")) {
            setPaused(false);
            String cheatProperty;
            jumpCheat = (cheatProperty = getAppProperty("JumpCheat")) != null && cheatProperty.equals("true");
            return;
        }
        Alert alert;
        (alert = new Alert("Installed incorrectly", "Install from JAD, not JAR", null, AlertType.ERROR)).setTimeout(-2);
        Display.getDisplay(this).setCurrent(alert);
        String cheatProperty;
        jumpCheat = (cheatProperty = getAppProperty("JumpCheat")) != null && cheatProperty.equals("true");
    }

    /**
     * Only a change of value acts. Pausing builds the pause screen like run() does; resuming
     * starts a thread running run(), which continues from the current state (normally 14 until key
     * 1024 is pressed).
     */
    public final void setPaused(boolean pause) {
        if (pause != paused) {
            paused = pause;
            if (pause) {
                if (state != 14) {
                    prevLogoImage = logoImage;
                    logoImage = MediaUtils.loadImage("splashscreens/Sims2Logo", true);
                    prevState = state;
                    state = 14;
                    widgets[17] = null;
                    widgets[17] = new MessageDialog(HudScreen.instance.getString(327), false, 0, Layout.pauseTextY, 16510213, Graphics.TOP | Graphics.HCENTER);
                    widgets[18] = null;
                    widgets[18] = new MessageDialog(HudScreen.instance.getString(212), false, ScreenLayout.contentWidth - Layout.softKeyMargin, Layout.softKeyY, 16510213, Graphics.TOP | Graphics.RIGHT);
                    widgets[18].font = MessageDialog.smallFont;
                    widgets[18].measureText();
                }
                // Clearing 0x10 lets updateHazardSound start the hazard loop again after resume,
                // since stopSound silences it.
                if ((saveFlags & 0x10) != 0) {
                    saveFlags &= ~0x10;
                }
                MediaUtils.stopSound();
                return;
            }
            while (loopThread != null) {
                loopThread = null;
                System.gc();
            }
            // Each resume creates a fresh thread object for run().
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /**
     * Gate for every sound in this class. loops goes to MediaUtils unchanged; toggleLoopSound
     * passes -1 for its loop sounds.
     */
    private void playSoundIfEnabled(int sound, int loops) {
        if ((saveFlags & 0x8000) != 0) {
            MediaUtils.playSound(sound, false, loops);
        }
    }

    /**
     * Returns the first record of the named store. It returns null when the store does not exist,
     * has no records, or any record-store call fails.
     */
    private static byte[] readRecord(String s) {
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            if ((enumeration = (store = RecordStore.openRecordStore(s, false)).enumerateRecords(null, null, false))
                    .hasNextElement()) {
                byte[] bs = enumeration.nextRecord();
                store.closeRecordStore();
                return bs;
            }
            store.closeRecordStore();
        } catch (Exception e1) {
        }
        return null;
    }

    /**
     * Replaces the whole store: the old store is deleted, a new one is created, and bs becomes its
     * only record. Returns false for null data or any failure, after trying to close the store.
     */
    private static boolean writeRecord(String s, byte[] bs) {
        deleteRecord(s);
        if (bs != null) {
            RecordStore store = null;
            try {
                (store = RecordStore.openRecordStore(s, true)).addRecord(bs, 0, bs.length);
                store.closeRecordStore();
                return true;
            } catch (Exception e1) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        return false;
    }

    /**
     * Deleting a missing store throws, and that is ignored, so this also serves as "ensure
     * absent".
     */
    private static void deleteRecord(String s) {
        try {
            RecordStore.deleteRecordStore(s);
        } catch (Exception e1) {
        }
    }

    /**
     * Restores a saved game. Fields are read in exactly the order saveGame writes them after the
     * version byte, so the two methods must change together. Returns false for a missing or
     * foreign record or a short read.
     */
    public final boolean loadGame() {
        byte[] bs;
        if ((bs = readRecord("Save Slot 1")) != null && bs[0] == 4) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs, 1, bs.length - 1));
                saveFlags = stream.readInt();
                knownMembers = stream.readInt();
                day = stream.readInt();
                hour = stream.readInt();
                minute = stream.readInt();
                funds = stream.readInt();
                houseLevel = stream.readInt();
                currentJob = stream.readInt();
                jobOffer = stream.readInt();
                lastDay = stream.readInt();
                firstNameId = stream.readInt();
                surnameId = stream.readInt();
                simLook = stream.readInt();
                partnerSlot = stream.readInt();
                roommateSlot = stream.readInt();
                starvingCycles = stream.readInt();
                fireCycles = stream.readInt();
                eventStep = stream.readInt();
                absentBits = stream.readLong();
                // Fixed counts follow: 14×6 relationGrid bytes, then 3 thoughtSlots, 11 stats and
                // 6 relationValues as shorts, then 6 memberExpire longs.
                for (int i1 = 0; i1 < 14; i1++) {
                    for (int i2 = 0; i2 < 6; i2++) {
                        relationGrid[i1][i2] = stream.readByte();
                    }
                }
                for (int i1 = 0; i1 < 3; i1++) {
                    thoughtSlots[i1] = stream.readShort();
                }
                for (int i1 = 0; i1 < 11; i1++) {
                    stats[i1] = stream.readShort();
                }
                for (int i1 = 0; i1 < 6; i1++) {
                    relationValues[i1] = stream.readShort();
                }
                for (int i1 = 0; i1 < 6; i1++) {
                    memberExpire[i1] = stream.readLong();
                }
                // The forSale count and each id are single bytes. read() returns them as 0..255,
                // matching saveGame's write(), which keeps only the low 8 bits.
                int count = stream.read();
                forSale.removeAllElements();
                for (int i1 = 0; i1 < count; i1++) {
                    forSale.addElement(new Integer(stream.read()));
                }
                stream.close();
                // The sound bit follows the current GameOptions byte, not the saved flags, so a
                // loaded game keeps today's sound setting.
                if (Layout.gameOptions[0] > 0) {
                    saveFlags |= 0x8000;
                } else {
                    saveFlags &= ~0x8000;
                }
                return true;
            } catch (Exception e1) {
                return false;
            }
        }
        return false;
    }

    /**
     * Serialises the game state as version byte 4 followed by the fields that loadGame reads in
     * the same order. Returns writeRecord's result, or false on an IOException.
     */
    private boolean saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).write(4);
            out.writeInt(saveFlags);
            out.writeInt(knownMembers);
            out.writeInt(day);
            out.writeInt(hour);
            out.writeInt(minute);
            out.writeInt(funds);
            out.writeInt(houseLevel);
            out.writeInt(currentJob);
            out.writeInt(jobOffer);
            out.writeInt(lastDay);
            out.writeInt(firstNameId);
            out.writeInt(surnameId);
            out.writeInt(simLook);
            out.writeInt(partnerSlot);
            out.writeInt(roommateSlot);
            out.writeInt(starvingCycles);
            out.writeInt(fireCycles);
            out.writeInt(eventStep);
            out.writeLong(absentBits);
            for (int i1 = 0; i1 < 14; i1++) {
                for (int i2 = 0; i2 < 6; i2++) {
                    out.write(relationGrid[i1][i2]);
                }
            }
            for (int i1 = 0; i1 < 3; i1++) {
                out.writeShort(thoughtSlots[i1]);
            }
            for (int i1 = 0; i1 < 11; i1++) {
                out.writeShort(stats[i1]);
            }
            for (int i1 = 0; i1 < 6; i1++) {
                out.writeShort(relationValues[i1]);
            }
            for (int i1 = 0; i1 < 6; i1++) {
                out.writeLong(memberExpire[i1]);
            }
            // A single count byte, so the record describes at most 255 entries.
            out.write(forSale.size());
            Enumeration enumeration = forSale.elements();
            while (enumeration.hasMoreElements()) {
                out.write(((Integer) enumeration.nextElement()).intValue());
            }
            boolean saved = writeRecord("Save Slot 1", stream.toByteArray());
            out.close();
            stream.close();
            return saved;
        } catch (IOException e1) {
        }
        return false;
    }

    /**
     * Each table is read in turn from resource /t, so this call order must match the resource
     * layout. A failure part-way leaves that table and all later ones at their previous values
     * (null on first load).
     */
    private void loadTables() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/t"));
            intTableA = readIntArray(stream);
            memberSprites = readIntArray(stream);
            actionEffects = readShortArray3(stream);
            itemCosts = readShortArray(stream);
            upgradeCosts = readShortArray(stream);
            likedTopics = readShortArray(stream);
            slotPositions = readByteArray2(stream);
            actionMenus = readByteArray2(stream);
            jobTable = readByteArray2(stream);
            memberWorkHours = readByteArray2(stream);
            visitSchedule = readByteArray2(stream);
            socialEffects = readByteArray2(stream);
            commitmentLevels = readByteArray2(stream);
            stream.close();
        } catch (Exception e1) {
        }
    }

    /**
     * Length-prefixed array: an int count, then that many ints.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] is = new int[stream.readInt()];
        for (int i1 = 0; i1 < is.length; i1++) {
            is[i1] = stream.readInt();
        }
        return is;
    }

    /**
     * As readIntArray, but with a short count and short values.
     */
    private static short[] readShortArray(DataInputStream stream) throws IOException {
        short[] ss = new short[stream.readShort()];
        for (int i1 = 0; i1 < ss.length; i1++) {
            ss[i1] = stream.readShort();
        }
        return ss;
    }

    /**
     * A short count of rows, each row a readShortArray.
     */
    private static short[][] readShortArray2(DataInputStream stream) throws IOException {
        short[][] ss = new short[stream.readShort()][];
        for (int i1 = 0; i1 < ss.length; i1++) {
            ss[i1] = readShortArray(stream);
        }
        return ss;
    }

    /**
     * A short count of tables, each one a readShortArray2. This gives actionEffects its
     * [row][option][entry] shape.
     */
    private static short[][][] readShortArray3(DataInputStream stream) throws IOException {
        short[][][] ss = new short[stream.readShort()][][];
        for (int i1 = 0; i1 < ss.length; i1++) {
            ss[i1] = readShortArray2(stream);
        }
        return ss;
    }

    /**
     * The length is a signed byte, so a row holds at most 127 entries. A negative byte makes the
     * array constructor throw, which aborts loadTables.
     */
    private static byte[] readByteArray(DataInputStream stream) throws IOException {
        byte[] bs = new byte[stream.readByte()];
        for (int i1 = 0; i1 < bs.length; i1++) {
            bs[i1] = stream.readByte();
        }
        return bs;
    }

    /**
     * A signed-byte count of rows, each row a readByteArray.
     */
    private static byte[][] readByteArray2(DataInputStream stream) throws IOException {
        byte[][] bs = new byte[stream.readByte()][];
        for (int i1 = 0; i1 < bs.length; i1++) {
            bs[i1] = readByteArray(stream);
        }
        return bs;
    }

    /**
     * Steps value within first..first+count-1: key mask 4 steps down, anything else steps up.
     * Example with first 257 and count 12: 268 steps up to 257 when wrap is set, and stays 268
     * when it is not.
     */
    private int nextIndex(int value, int first, int count, boolean wrap) {
        int result = value;
        if (HudScreen.instance.isKeyHeld(4)) {
            if (--result < first) {
                if (wrap) {
                    result = first + count - 1;
                } else {
                    result = value;
                }
            }
        } else {
            result++;
            if (result > first + count - 1) {
                if (wrap) {
                    result = first;
                } else {
                    result = value;
                }
            }
        }
        return result;
    }

    private void gc() {
        System.gc();
    }

    /**
     * lotIndex counts the clear bits of absentBits from bit 3 upward until the first set bit, at
     * most 4. For example, bits 3 and 4 clear and bit 5 set give lotIndex 2.
     */
    private void loadHouse() {
        long bits = absentBits >> 3;
        lotIndex = 0;
        for (; lotIndex < 4 && (bits & 1L) != 1L; bits >>= 1) {
            lotIndex++;
        }
        createLot();
        logMemory("LoadHouse");
        createSim();
        logMemory("LoadPlayer");
        IsoMap.instance.addObject(sim);
    }

    /**
     * Map and tile resources are chosen by adding lotIndex to fixed base ids, so lots 0..4 use
     * consecutive resources.
     */
    private void createLot() {
        SpriteSheet tiles = new SpriteSheet(34558);
        logMemory("MapTileSet ctor");
        IsoMap.create(34560 + lotIndex, 0, 34565 + lotIndex, tiles);
        logMemory("CreateLot");
    }

    /**
     * Each present member idles on memberCooldown (4000 ms after each idle animation). Every idle
     * pass counts memberTimer down, and when it goes below 0, after 20..49 passes, the member
     * moves to a random free slot and the counter is rerolled.
     */
    private void updateMembers(int elapsed) {
        sim.updateState(elapsed);
        for (int i2 = 0; i2 < 6; i2++) {
            if (members[i2] != null) {
                memberCooldown[i2] -= elapsed;
                // A member with a queued move or command skips the idle logic and just animates.
                if (memberCooldown[i2] < 0 && !members[i2].hasPendingAction()) {
                    memberTimer[i2]--;
                    if (memberTimer[i2] < 0) {
                        memberTimer[i2] = 20 + MediaUtils.randomInt(30);
                        assignMemberSlot(i2, pickRandomSlot());
                    } else {
                        memberCooldown[i2] = 4000;
                        members[i2].playAnimation(7, true, 0);
                    }
                }
                members[i2].updateState(elapsed);
            }
        }
        // The map advances after every sim has been updated.
        IsoMap.instance.tick(elapsed);
    }

    /**
     * Counts the clear low bits of absentBits, stopping at 7, and turns the count into the number
     * of slots in play. Levels 0..3 allow 4 slots (39..42); levels 4, 5, 6 and 7 allow 6, 8, 14
     * and 16. Example: level 5 gives limit 46, so slot is 39 plus a random value mod 8, in 39..46.
     */
    private int pickRandomSlot() {
        int level = 0;
        long bits = this.absentBits;
        for (; (bits & 1L) == 0L && level < 7; level++, bits >>= 1) {
        }
        int limit;
        switch (level) {
            case 4:
                limit = 44;
                break;
            case 5:
                limit = 46;
                break;
            case 6:
                limit = 52;
                break;
            case 7:
                limit = 54;
                break;
            default:
                limit = 42;
                break;
        }
        int slot;
        // Rerolls until no member holds the slot, so the loop ends only once a free slot exists in
        // the range.
        do {
            slot = Math.abs(MediaUtils.random.nextInt()) % (limit - 38);
            slot += 39;
        } while (indexOfMember(slot) != -1);
        return slot;
    }

    /**
     * restart resets every game field and returns to the start menu; otherwise the MIDlet is
     * destroyed.
     */
    public final void exitGame(boolean restart) {
        clearMenus();
        if (restart) {
            initGameVariables();
            setState(2);
            gc();
            return;
        }
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e1) {
        }
    }

    /**
     * Resets every game field to a new game. The stored GameOptions record, when present, replaces
     * Layout.gameOptions and supplies the sound setting.
     */
    private void initGameVariables() {
        byte[] bs;
        if ((bs = readRecord("GameOptions")) != null) {
            Layout.gameOptions = bs;
        } else {
            // Without a stored record only byte 0 of the default options is changed, to 0, so
            // sound starts off.
            Layout.gameOptions[0] = 0;
        }
        // Queue idle; nothing is waiting to spawn.
        commandState = -1;
        pendingActions = new Vector();
        memberCooldown = new int[6];
        for (int i1 = 0; i1 < memberCooldown.length; i1++) {
            memberCooldown[i1] = 4000;
        }
        memberTimer = new int[6];
        for (int i1 = 0; i1 < memberTimer.length; i1++) {
            memberTimer[i1] = 20 + MediaUtils.randomInt(30);
        }
        menuAction = -1;
        lastMenu = 0;
        flags = 0;
        // 3072 is 0x400 | 0x800, the two sound-choice bits read by updateActionSound.
        saveFlags = 3072;
        knownMembers = 0;
        absentBits = 4539628472880072056L;
        // The sound bit is taken from options byte 0 rather than kept from any earlier game.
        if (Layout.gameOptions[0] > 0) {
            saveFlags |= 0x8000;
        } else {
            saveFlags &= ~0x8000;
        }
        relationGrid = new byte[14][6];
        partnerSlot = -1;
        roommateSlot = -1;
        pendingVisitor = -1;
        relationValues = new short[6];
        memberSlots = new short[6];
        members = new Sim[6];
        memberState = new short[6];
        stats = new short[11];
        memberExpire = new long[6];
        // Needs start full at 5120, except stats[0] at 3840 and stats[2] at 2560. Skills start at
        // level 0 with no progress.
        stats[0] = 3840;
        stats[3] = 5120;
        stats[2] = 2560;
        stats[5] = 5120;
        stats[4] = 5120;
        stats[1] = 5120;
        // First crisis check after 16 clock minutes.
        cycleCount = 15;
        cooldown = 0;
        starvingCycles = 0;
        fireCycles = 0;
        actionId = -1;
        selectedIndex = 0;
        subState = 5;
        menuIds = new short[12];
        widgets = new MessageDialog[19];
        // A new game starts on day 0 at 6:00 with 700 funds, no job and no offer.
        day = 0;
        hour = 6;
        minute = 0;
        funds = 700;
        houseLevel = 0;
        currentJob = -1;
        jobOffer = -1;
        // Phase 12 means no need crisis.
        phase = 12;
        forSale = new Vector();
        eventStep = 0;
        eventHour = 0;
        nowTime = 0L;
        thoughtSlots = new short[3];
        // All three wants start empty; handleSimMenu fills them before the lot loads.
        for (int i1 = 0; i1 < 3; i1++) {
            thoughtSlots[i1] = -1;
        }
        itemImages = new Image[6];
        arrowImages = new Image[6];
        relIconPos = new int[6][2];
        relIconPosRight = new int[6][2];
        progressStep = -1;
    }

    /**
     * Adds the offsets, then carries minutes into hours and hours into days. Example: day 6, 23:59
     * plus one minute gives minute 60 → 0, hour 24 → 0, day 7 → 0.
     */
    private void advanceTime(int days, int hours, int minutes) {
        minute += minutes;
        hour += hours;
        day += days;
        // The while loops also absorb hours past 23 added elsewhere, such as the hour += 3 in
        // handleRomance.
        while (minute - 60 >= 0) {
            minute -= 60;
            hour++;
        }
        while (hour - 24 >= 0) {
            hour -= 24;
            day++;
        }
        // Only the day of week is kept, so day stays in 0..6.
        while (day - 7 >= 0) {
            day -= 7;
        }
    }

    /**
     * One update of live play. It spawns queued visitors, handles a restart request and the object
     * 38 outcome, then the clock, hazard sound and needs. Any of those that shows something ends
     * the update early unless the clock is fast (0x40 or 0x4000000). Last come the shift, the need
     * crisis, the running action, or the scripted step with want refill, in that priority.
     */
    private void updateGame() {
        updateFlags();
        switch (commandState) {
            case -1:
                // One queue entry is taken per idle update. Command 0 then waits in the case below
                // until it can spawn.
                commandState = popPendingAction();
                break;
            case 0:
                // addMember places every arrival on tile (18,7), so a spawn waits until that tile
                // is clear.
                if (!IsoMap.instance.isBlocked(18, 7)) {
                    addMember(pendingMember, pendingMemberSlot);
                    commandState = -1;
                }
                break;
            default:
                break;
        }
        // Raised by checkNeedsTrigger after 10 crisis cycles. The game resets and returns to the
        // start menu.
        if ((flags & 0x80) != 0) {
            exitGame(true);
            return;
        }
        // Set when object 38 is chosen. The sim walks there, and pendingPopup holds the outcome
        // until it arrives.
        if ((flags & 0x800) != 0) {
            flags &= ~0x800;
            sim.queueFollow(IsoMap.instance.getObjectById(38));
            pendingPopup = true;
        }
        if (pendingPopup && !sim.hasPendingAction()) {
            pendingPopup = false;
            // Row 0 with a shift due starts the shift if checkNeeds allows: the sim is attached to
            // the map, 0x4000000 speeds the clock, and the due flag and missed-shift warning are
            // cleared.
            if (selectedIndex == 0 && (flags & 0x1000) != 0) {
                if (checkNeeds(false)) {
                    sim.attach(IsoMap.instance);
                    flags |= 0x4000000;
                    flags &= ~0x1000;
                    saveFlags &= ~0x40;
                }
            } else if ((flags & 0x100) != 0) {
                flags &= ~0x100;
                eventHour = 0;
                if ((flags & 0x200) != 0) {
                    flags &= ~0x200;
                    int roll = Math.abs(MediaUtils.random.nextInt());
                    String s;
                    // 0x400 gives a gain of 25..999 (roll % 975 + 25). Otherwise the loss is 5..99
                    // (roll % 95 + 5), reported with one of strings 21..23.
                    if ((flags & 0x400) != 0) {
                        int amount = roll % 975;
                        amount += 25;
                        adjustFunds(amount, true, false);
                        s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(20), new StringBuffer().append("").append(amount).toString()});
                    } else {
                        int amount = roll % 95;
                        amount += 5;
                        adjustFunds(-amount, true, false);
                        int pick = Math.abs(MediaUtils.random.nextInt()) % 3;
                        s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(21 + pick), new StringBuffer().append("").append(amount).toString()});
                    }
                    finishAction(true, false);
                    MessageDialog.showMessage(s, 1);
                    // At normal clock speed this returns before the goal and visitor steps below.
                    if ((flags & 0x40) == 0 && (flags & 0x4000000) == 0) {
                        return;
                    }
                }
                // Answering at houseLevel 1 meets that goal.
                if (houseLevel == 1) {
                    saveFlags |= 0x4000;
                }
                // A visitor announced by scheduleVisit is queued now, for slot 39 with state 3.
                if (pendingVisitor != -1) {
                    queueAction(pendingVisitor, 39, (short) 3);
                    pendingVisitor = -1;
                }
                finishAction(true, false);
            }
        }
        // If the clock tick produced an event or message, the rest waits for the next update,
        // unless the clock is fast.
        if (updateClock() && (flags & 0x40) == 0 && (flags & 0x4000000) == 0) {
            return;
        }
        // Runs every update, even when needs return early below, so the hazard loop follows
        // saveFlags bits 4 and 8 promptly.
        updateHazardSound();
        if (updateNeeds() && (flags & 0x40) == 0 && (flags & 0x4000000) == 0) {
            return;
        }
        // Shift alarms and random events are checked only at normal clock speed.
        if ((flags & 0x40) == 0 && (flags & 0x4000000) == 0) {
            if (checkWorkTime()) {
                return;
            }
            if (checkVisitorEvent()) {
                return;
            }
        }
        // While on shift nothing else runs. The shift ends once the hour reaches the end hour and,
        // for a shift whose end hour is not after its start, a later day than lastDay has begun.
        if ((flags & 0x4000000) != 0) {
            // Example: start 22, end 6. At 23:00 the hour test passes, but the day test holds the
            // shift until 6:00 the next day. Pay is column 0 times 10.
            if (hour >= jobTable[currentJob][2] && (jobTable[currentJob][2] > jobTable[currentJob][1] || day > lastDay)) {
                flags &= 0xfbffffff;
                adjustFunds(jobTable[currentJob][0] * 10, true, false);
                finishAction(false, false);
                sim.detach(IsoMap.instance);
            }
        } else if ((flags & 0x8000000) != 0) {
            // Episodes (phase 6 and up) run in checkActionTimeout. Warnings (phase 0..5) end as
            // soon as their zero cooldown goes negative, which is the next frame with time in it.
            if (phase >= 6) {
                checkActionTimeout();
            } else if (cooldown < 0) {
                flags &= 0xf7ffffff;
                phase = 12;
                sim.playAnimation(6, true, -1);
            }
        } else if ((flags & 0x2000000) != 0) {
            // Runs one step of the current object action.
            updateAction();
        } else if (!updateEvents()) {
            // Wants are refilled only in an update where no scripted step advanced.
            fillThoughtSlots();
        }
        // Recomputes the busy bit after this update may have started or ended a shift, crisis or
        // action.
        updateFlags();
    }

    /**
     * 0x20 is set while on shift, in a need crisis or running an action. showGameMenu disables row
     * 0 while it is set.
     */
    private void updateFlags() {
        if ((flags & 0x4000000) == 0 && (flags & 0x8000000) == 0 && (flags & 0x2000000) == 0) {
            flags &= ~0x20;
            return;
        }
        flags |= 0x20;
    }

    /**
     * Advances the scripted steps by at most one step per call. Each case shows a message,
     * completes a goal through advanceGoal, or waits. Many steps wait for saveFlags 0x4000, which
     * the code sets when the current goal is met; the flag is cleared on every advance. Steps
     * without a case (4, 16, 20, 24, 27, 30, 33) complete a goal at once.
     */
    private boolean updateEvents() {
        boolean advanced = false;
        boolean stepDone = false;
        if (eventStep < 34) {
            int message = -1;
            switch (eventStep) {
                case 0:
                    message = 35;
                    break;
                case 1:
                    message = 0;
                    // Since tickTimers subtracts twice frameDelta from alarmTimer, this 15000 runs
                    // out after about 7.5 s of live play.
                    alarmTimer = 15000;
                    break;
                // If the goal flag is already set when step 2 runs, eventStep is bumped here and
                // step 3's test passes as well. Steps 2 and 3 are then used up in one call, and
                // eventStep goes from 2 to 4.
                case 2:
                    if ((saveFlags & 0x4000) == 0) {
                        if (alarmTimer < 0) {
                            message = 1;
                        }
                        break;
                    }
                    eventStep++;
                    // fall through
                case 3:
                    if ((saveFlags & 0x4000) != 0) {
                        message = 2;
                        alarmTimer = 15000;
                    }
                    break;
                // Waits for the alarm armed at step 3. scheduleVisit returns message 19, and the
                // member becomes known.
                case 5:
                    if (alarmTimer < 0) {
                        message = scheduleVisit(0);
                        knownMembers |= 1;
                    }
                    break;
                case 6:
                    message = 3;
                    break;
                case 7:
                    if ((saveFlags & 0x4000) != 0) {
                        message = 4;
                    }
                    break;
                // Meeting the goal unlocks items 8, 10, 18 and 22 for purchase.
                case 8:
                    if ((saveFlags & 0x4000) != 0) {
                        message = 5;
                        forSale.addElement(new Integer(8));
                        forSale.addElement(new Integer(10));
                        forSale.addElement(new Integer(18));
                        forSale.addElement(new Integer(22));
                    }
                    break;
                // advanceGoal raises houseLevel; that new level decides what checkSocialGoals and
                // the other goal tests expect next.
                case 9:
                    advanceGoal(true);
                    stepDone = true;
                    break;
                case 10:
                    message = 24;
                    playSoundIfEnabled(38, 1);
                    // These steps start the pulse; closing the message in state 9 stops it again.
                    flags |= 0x10000;
                    break;
                case 11:
                    if ((saveFlags & 0x4000) != 0) {
                        advanceGoal(true);
                        stepDone = true;
                        scheduleVisit(1);
                        knownMembers |= 2;
                    }
                    break;
                case 12:
                    message = 19;
                    break;
                case 13:
                    if ((saveFlags & 0x4000) != 0) {
                        advanceGoal(true);
                        stepDone = true;
                        forSale.addElement(new Integer(3));
                    }
                    break;
                case 14:
                    message = 26;
                    playSoundIfEnabled(38, 1);
                    flags |= 0x10000;
                    break;
                // Repeating reward steps: each waits for the goal flag and then shows message 24
                // with the same sound and pulse.
                case 15:
                case 19:
                case 26:
                case 32:
                    if ((saveFlags & 0x4000) != 0) {
                        message = 24;
                        playSoundIfEnabled(38, 1);
                        flags |= 0x10000;
                    }
                    break;
                case 17:
                    if ((saveFlags & 0x4000) != 0) {
                        advanceGoal(true);
                        stepDone = true;
                        forSale.addElement(new Integer(4));
                    }
                    break;
                case 18:
                    message = scheduleVisit(2);
                    knownMembers |= 4;
                    break;
                case 21:
                    message = scheduleVisit(3);
                    knownMembers |= 8;
                    break;
                case 22:
                    if ((saveFlags & 0x4000) != 0) {
                        advanceGoal(true);
                        stepDone = true;
                    }
                    break;
                case 23:
                    // Step 23 waits for at least four members at 45 points or more.
                    if (countGoodRelations() >= 4) {
                        message = scheduleVisit(4);
                        knownMembers |= 0x10;
                    }
                    break;
                case 25:
                    if ((saveFlags & 0x4000) != 0) {
                        advanceGoal(true);
                        stepDone = true;
                        forSale.addElement(new Integer(5));
                    }
                    break;
                case 28:
                    // Step 28 waits until items 32 and 33 are bought, which clears their
                    // absentBits.
                    if ((absentBits & 0x100000000L) == 0L && (absentBits & 0x200000000L) == 0L) {
                        advanceGoal(true);
                        stepDone = true;
                    }
                    break;
                case 29:
                    if ((saveFlags & 0x4000) != 0) {
                        message = scheduleVisit(5);
                        knownMembers |= 0x20;
                    }
                    break;
                case 31:
                    if ((saveFlags & 0x4000) != 0) {
                        advanceGoal(true);
                        stepDone = true;
                        forSale.addElement(new Integer(6));
                    }
                    break;
                // Also reached by steps that have no case of their own.
                default:
                    advanceGoal(true);
                    stepDone = true;
                    break;
            }
            // A waiting case leaves message at -1 and stepDone false, so eventStep stays and the
            // case is tried again next update.
            if (message >= 0 || stepDone) {
                if (message >= 0) {
                    MessageDialog.showMessage(HudScreen.instance.getString(message), 1);
                }
                saveFlags &= ~0x4000;
                advanced = true;
                eventStep++;
            }
        }
        return advanced;
    }

    /**
     * Subtracts this update's time from the countdowns. A negative timer stays put, so a timer
     * loaded with 0 becomes negative after one frame with time in it.
     */
    private void tickTimers() {
        if (skipTimeCheat) {
            frameDelta += 10000L;
            skipTimeCheat = false;
        }
        if (alarmTimer >= 0) {
            // alarmTimer runs at twice play speed.
            alarmTimer = (int) (alarmTimer - 2L * frameDelta);
        }
        if (clockTimer >= 0) {
            clockTimer = (int) (clockTimer - frameDelta);
        }
        if (cooldown >= 0) {
            cooldown = (int) (cooldown - frameDelta);
        }
    }

    /**
     * Schedules the object 38 event for a member: 0x100 without 0x200 means a visit, answered in
     * updateGame, which then queues pendingVisitor. eventHour 0 drops any pending random event.
     * Returns string id 19 for the caller to show.
     */
    private int scheduleVisit(int member) {
        flags |= 0x100;
        flags &= ~0x200;
        eventHour = 0;
        this.pendingVisitor = member;
        playSoundIfEnabled(33, 1);
        return 19;
    }

    /**
     * Puts a new want into each empty slot and reports whether any were filled. advanceGoal(false)
     * only shows the goal message and leaves houseLevel as it is.
     */
    private boolean fillThoughtSlots() {
        boolean filled = false;
        for (int i1 = 0; i1 < 3; i1++) {
            if (thoughtSlots[i1] == -1) {
                filled = true;
                thoughtSlots[i1] = pickRandomEvent();
            }
        }
        if (filled) {
            advanceGoal(false);
        }
        return filled;
    }

    /**
     * Builds a candidate list of want string ids from the current game and returns one at random
     * that none of the three slots already holds.
     */
    private short pickRandomEvent() {
        Vector vector = new Vector();
        // Wants 293..297 for each skill below level 5 (20480). changeStat clears the want when its
        // skill levels up.
        for (int i2 = 0; i2 < 5; i2++) {
            if (stats[6 + i2] < 20480) {
                vector.addElement(new Integer(293 + i2));
            }
        }
        // Wants 298..307 stay candidates while the matching item bit is set (not bought): items 8,
        // 10, 18, 22, 25, 27, 30, 32, 33 and 35. buyItem clears both the bit and the want.
        if ((absentBits & 0x100L) != 0L) {
            vector.addElement(new Integer(298));
        }
        if ((absentBits & 0x400L) != 0L) {
            vector.addElement(new Integer(299));
        }
        if ((absentBits & 0x40000L) != 0L) {
            vector.addElement(new Integer(300));
        }
        if ((absentBits & 0x400000L) != 0L) {
            vector.addElement(new Integer(301));
        }
        // Wants for items sold after an upgrade also require that upgrade's bit (3, 4, 5 or 6) to
        // be clear, meaning the upgrade was bought.
        if ((absentBits & 8L) == 0L && (absentBits & 0x2000000L) != 0L) {
            vector.addElement(new Integer(302));
        }
        if ((absentBits & 0x10L) == 0L) {
            if ((absentBits & 0x8000000L) != 0L) {
                vector.addElement(new Integer(303));
            }
            if ((absentBits & 0x40000000L) != 0L) {
                vector.addElement(new Integer(304));
            }
        }
        if ((absentBits & 0x20L) == 0L) {
            if ((absentBits & 0x100000000L) != 0L) {
                vector.addElement(new Integer(305));
            }
            if ((absentBits & 0x200000000L) != 0L) {
                vector.addElement(new Integer(306));
            }
        }
        if ((absentBits & 0x40L) == 0L && (absentBits & 0x800000000L) != 0L) {
            vector.addElement(new Integer(307));
        }
        // Wants 308..316 are relationship wants: 308 only below six good relations, 309 only
        // without a partner, 316 only with one.
        int goodRelations = countGoodRelations();
        for (int i2 = 0; i2 < 9; i2++) {
            if ((i2 != 0 || goodRelations < 6) && (i2 != 1 || partnerSlot == -1) && (i2 != 8 || partnerSlot != -1)) {
                vector.addElement(new Integer(308 + i2));
            }
        }
        boolean unique;
        short s;
        // Rerolls until the pick matches none of the three slots, so the loop ends only when some
        // candidate is not already held.
        do {
            unique = true;
            s = (short) ((Integer) vector.elementAt(Math.abs(MediaUtils.random.nextInt()) % vector.size())).intValue();
            for (int i3 = 0; i3 < 3; i3++) {
                if (s == thoughtSlots[i3]) {
                    unique = false;
                    break;
                }
            }
        } while (!unique);
        return s;
    }

    /**
     * Empties only the first slot holding the string id. The ids are unique across slots, as
     * pickRandomEvent ensures.
     */
    private void clearThoughtSlot(int stringId) {
        for (int i2 = 0; i2 < 3; i2++) {
            if (thoughtSlots[i2] == stringId) {
                thoughtSlots[i2] = -1;
                return;
            }
        }
    }

    /**
     * In the first half hour of eventHour, with no event flags set, announces the event and sets
     * 0x100 | 0x200. If it is not answered by resumeMinute, the flags and eventHour are dropped.
     * Example: announced at 14:10, it lapses at minute 40.
     */
    private boolean checkVisitorEvent() {
        boolean shown = false;
        if (eventHour != 0) {
            if (hour == eventHour && minute >= 0 && minute < 30 && (flags & 0x100) == 0 && (flags & 0x200) == 0) {
                if (state == 9) {
                    playSoundIfEnabled(33, 1);
                    shown = true;
                    MessageDialog.showMessage(HudScreen.instance.getString(19), 1);
                    flags |= 0x300;
                    // minute is below 30 here, so resumeMinute stays at most 59.
                    resumeMinute = minute + 30;
                }
            } else if ((flags & 0x200) != 0 && minute == resumeMinute) {
                flags &= ~0x300;
                eventHour = 0;
            }
        }
        return shown;
    }

    /**
     * Animates the thought bubble in states 11..13. It loads the image on the first call after
     * being reset, then raises the bubble by one pixel per frame.
     */
    private void showThought(int x, int y) {
        if (thoughtExpire != 0L) {
            // nowTime stops outside states 9 and 12, so a bubble shown from a menu ends through
            // the rise limit rather than this timeout.
            if (nowTime > thoughtExpire) {
                thoughtExpire = 0L;
                thoughtImage = null;
                return;
            }
            if (thoughtImage == null) {
                if (bubbleKind == 1) {
                    thoughtImage = MediaUtils.loadImage("thoughts/DoubleMinus", true);
                } else if (bubbleKind == 0) {
                    thoughtImage = MediaUtils.loadImage("thoughts/DoublePlus", true);
                } else {
                    thoughtImage = MediaUtils.loadImage("thoughts/dotdotdot", true);
                }
                // The bubble's right edge sits at x, shifted by Layout.thoughtOffsetX.
                thoughtX = x - thoughtImage.getWidth() + Layout.thoughtOffsetX;
                thoughtY = y;
                thoughtBaseY = y;
                return;
            }
            // float the bubble upwards, then let it expire
            if (thoughtY > thoughtBaseY - Layout.thoughtRise) {
                thoughtY--;
                return;
            }
            // A value just below nowTime ends the bubble on the next call.
            thoughtExpire = nowTime - 1L;
        }
    }

    /**
     * blinkTimer is tested, then decremented. From 7 the flag toggles at 6, 3 and 0, three times
     * in all. After that flag 4 stays set, so the funds display shows steadily.
     */
    private void blinkTick() {
        if (blinkTimer-- > 0) {
            if (blinkTimer % 3 == 0) {
                flags ^= 4;
            }
        } else {
            flags |= 4;
        }
    }

    /**
     * Advances the game clock by one minute each time clockTimer runs out. It rebuilds the day and
     * time labels and then runs the daily or hourly checks. Returns true when one of them showed a
     * message.
     */
    private boolean updateClock() {
        boolean result = false;
        // A null clock widget forces an immediate tick, which builds the clock on the first
        // update.
        if (widgets[12] == null || clockTimer < 0) {
            // ms per game minute: 1000 normally, 62 with 0x40, and 3 on shift, which in practice
            // means one minute per update.
            int interval = 1000;
            if ((flags & 0x40) != 0) {
                interval = 62;
            } else if ((flags & 0x4000000) != 0) {
                interval = 3;
            }
            clockTimer = interval;
            // The clock stays frozen until the scripted steps pass step 1.
            if (eventStep > 1) {
                advanceTime(0, 0, 1);
            }
            // Tells updateNeeds that a minute passed.
            flags |= 0x10;
            String dayName = HudScreen.instance.getString(day + 154);
            // The day label is rebuilt only when its text changes, for example at midnight.
            if (widgets[13] == null || !dayName.equals((String) widgets[13].lines.firstElement())) {
                widgets[13] = null;
                widgets[13] = new MessageDialog(dayName, false, ScreenLayout.contentWidth - Layout.softKeyMargin, Layout.dayLabelY, 16510213, Graphics.TOP | Graphics.RIGHT);
            }
            String suffix = HudScreen.instance.getString(161);
            int displayHour;
            // Twelve-hour display. Hour 0 shows 12 with suffix 161; hour 13 shows 1 with suffix
            // 162; minute 5 is padded to "05".
            if ((displayHour = this.hour) - 12 >= 0) {
                suffix = HudScreen.instance.getString(162);
                displayHour -= 12;
            }
            if (displayHour == 0) {
                displayHour = 12;
            }
            String pad = "";
            if (minute < 10) {
                pad = "0";
            }
            String time = new StringBuffer().append(displayHour).append(":").append(pad).append(minute).append(suffix).toString();
            widgets[12] = null;
            widgets[12] = new MessageDialog(time, false, Layout.softKeyMargin, Layout.clockY, 16510213, Graphics.TOP | Graphics.LEFT);
            // A new day takes precedence; the hourly visitor and roommate checks run only when
            // startNewDay showed nothing.
            if (!(result = startNewDay())) {
                result = checkHouseEvents();
            }
        }
        return result;
    }

    /**
     * Loading screen: the logo background plus message 332, used before the lot loads and during
     * upgrades.
     */
    private void showLogo() {
        logoImage = MediaUtils.loadImage("splashscreens/Sims2Logo", true);
        widgets[0] = new MessageDialog(HudScreen.instance.getString(332), false, 0, Layout.pauseTextY, 16510213, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Handles input for the screens that showMenuScreen built, once their dialog has closed.
     */
    private void handleMenuState(int i1) {
        switch (state) {
            case 5:
                if (!MessageDialog.busy) {
                    // subMenu 0 is the start list itself; any other value is one of its pages.
                    if (subMenu == 0 && menuKind != 6 && subMenu != 4) {
                        handleStartMenu();
                        return;
                    }
                    // The info screen opened from the start menu goes through handleMenu. Key 1024
                    // on its list returns to the start menu.
                    if (menuKind == 6) {
                        if (subMenu == 0 && HudScreen.instance.isKeyHeld(1024)) {
                            menuKind = 0;
                            setState(2);
                            return;
                        }
                        handleMenu();
                        return;
                    }
                    // The about page waits only for key 1024.
                    if (subMenu == 4) {
                        if (HudScreen.instance.isKeyHeld(1024)) {
                            setState(2);
                            return;
                        }
                        break;
                    }
                    // Confirmation pages: on page 1 (overwrite) choice 1 starts the intro, and on
                    // page 3 choice 1 exits. Anything else, including the load-failure page 2,
                    // returns to the start menu.
                    if (subMenu == 1 && menuChoice == 1) {
                        setState(3);
                    } else if (subMenu == 3 && menuChoice == 1) {
                        exitGame(false);
                    } else {
                        setState(2);
                    }
                    subMenu = 0;
                    return;
                }
                break;
            // Intro message. Dismissing it without a result returns to the start menu; otherwise
            // the loading logo shows and character creation follows.
            case 6:
                if (!MessageDialog.busy) {
                    if (menuChoice < 0) {
                        setState(2);
                        return;
                    }
                    showLogo();
                    setNavButtons(false, false);
                    setState(4);
                }
                break;
            case 7:
                handleSimMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Serves the in-game menu (menuKind 7) and its sub-screens. When a sub-screen reports done, it
     * rebuilds the game menu, or the options list for options pages.
     */
    private void handleMenu() {
        boolean confirmed = false;
        boolean done = false;
        menuChoice = MessageDialog.current.selectedIndex;
        prevChoice = MessageDialog.current.previousIndex;
        // The thoughts and career screens (1 and 2) and the about page show no selectable list, so
        // only key 1024 closes them.
        if (menuKind != 2 && menuKind != 1 && (menuKind != 5 || subMenu != 4)) {
            confirmed = MessageDialog.current.getResult() >= 0;
        }
        switch (menuKind) {
            case 0:
                done = handleHouseholdMenu(confirmed);
                break;
            case 1:
            case 2:
                if (HudScreen.instance.isKeyHeld(1024)) {
                    done = true;
                }
                break;
            // Relations list: when closed, all icon images are dropped. Otherwise the footer
            // follows the highlighted member (string 38 plus row).
            case 3:
                if (!MessageDialog.busy) {
                    done = true;
                    for (int i1 = 0; i1 < 6; i1++) {
                        itemImages[i1] = null;
                        arrowImages[i1] = null;
                    }
                    break;
                }
                if (prevChoice != menuChoice) {
                    widgets[0].updateText(HudScreen.instance.getString(38 + menuChoice));
                }
                break;
            // Skills list: the footer follows the highlighted skill (string 183 plus row).
            case 4:
                if (!MessageDialog.busy && HudScreen.instance.isKeyHeld(1024)) {
                    done = true;
                    break;
                }
                // A select key sets MessageDialog.busy back to true, so the list stays open
                // instead of ending on a select.
                if (!MessageDialog.busy && (HudScreen.instance.isKeyHeld(512) || HudScreen.instance.isKeyHeld(256))) {
                    MessageDialog.busy = true;
                    break;
                }
                if (prevChoice != menuChoice) {
                    widgets[0].updateText(HudScreen.instance.getString(183 + menuChoice));
                }
                break;
            case 5:
                done = handleOptions(confirmed);
                break;
            // Info screen: the list opens a text page (string 29 plus row), and key 1024 on that
            // page returns to the list.
            case 6:
                if (subMenu == 0) {
                    if (HudScreen.instance.isKeyHeld(1024)) {
                        done = true;
                        break;
                    }
                    if (confirmed) {
                        subMenu = 1;
                        clearMenus();
                        setHeader(206 + menuChoice);
                        MessageDialog.showDialog(HudScreen.instance.getString(29 + menuChoice), 0, 0, true, true);
                        setNavButtons(false, true);
                    }
                    break;
                }
                if (!MessageDialog.busy && HudScreen.instance.isKeyHeld(1024)) {
                    subMenu = 0;
                    clearMenus();
                    setHeader(163 + menuKind);
                    showInfoScreen();
                    break;
                }
                if (!MessageDialog.busy && (HudScreen.instance.isKeyHeld(512) || HudScreen.instance.isKeyHeld(256))) {
                    MessageDialog.busy = true;
                }
                break;
            // The chosen row is kept in menuDefault before handleGameMenu acts on it.
            case 7:
                menuDefault = menuChoice;
                handleGameMenu(confirmed);
                break;
            default:
                break;
        }
        if (done) {
            // Options pages return to the options list by replaying row 5 through handleGameMenu,
            // after the key history is advanced.
            if (menuKind == 5 && (confirmed || subMenu == 4 || subMenu == 1)) {
                HudScreen.instance.advanceKeyHistory(false);
                menuChoice = 5;
                handleGameMenu(true);
                return;
            }
            // Any other finished screen goes back to the game menu and drops any unconfirmed party
            // picks.
            clearMenus();
            showGameMenu();
            menuKind = 7;
            selectedCount = 0;
        }
    }

    /**
     * Opens the in-game menu over live play. State 11 stops game updates while it is open.
     */
    private void openGameMenu() {
        menuKind = 7;
        clearMenus();
        logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
        setState(11);
        showGameMenu();
    }

    /**
     * Switches to state 13 for a relationship milestone: 317 and 318 at the friend and love
     * thresholds in changeRelationship, 319 on becoming partners, 320 after romance row 3, and 321
     * when the partnership ends. 320 and 321 also change the background.
     */
    private void showAnnouncement(int member, int textId) {
        // The background and points are refreshed first, so the announcement reflects the value
        // that triggered it.
        updateSocialBackground(activeSlot, false);
        showRelationValue();
        setState(13);
        menuAction = -1;
        MessageDialog.showDialog(HudScreen.instance.getString(textId), 0, 0, true, true);
        MessageDialog.current.setPosition(MessageDialog.current.posX, Layout.announcementY);
        setNavButtons(false, true);
        int sound = -1;
        switch (textId) {
            case 317:
                sound = 12;
                break;
            case 318:
                sound = 13;
                break;
            case 319:
                sound = 14;
                break;
            case 320:
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Stay", true);
                sound = 8;
                break;
            case 321:
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Divorce", true);
                sound = 30;
                break;
            default:
                break;
        }
        if (sound >= 0) {
            playSoundIfEnabled(sound, 1);
        }
    }

    /**
     * Builds one of the pre-game screens: 2 the start menu, 3 the intro text, 4 character
     * creation.
     */
    private void showMenuScreen(int screen) {
        boolean showBack = true;
        Vector vector = new Vector();
        clearMenus();
        switch (screen) {
            case 2: {
                logoImage = MediaUtils.loadImage("splashscreens/Sims2Logo", true);
                Vector disabled = new Vector();
                vector.addElement(HudScreen.instance.getString(218));
                vector.addElement(HudScreen.instance.getString(219));
                // Row 1 (load) is disabled when no save store exists.
                if (!containsString(RecordStore.listRecordStores(), "Save Slot 1")) {
                    disabled.addElement(new Integer(1));
                }
                // Row 2 names the action of the sound toggle: string 222 when sound is on, 220
                // when it is off.
                if ((saveFlags & 0x8000) != 0) {
                    vector.addElement(HudScreen.instance.getString(222));
                } else {
                    vector.addElement(HudScreen.instance.getString(220));
                }
                vector.addElement(HudScreen.instance.getString(169));
                vector.addElement(HudScreen.instance.getString(191));
                vector.addElement(HudScreen.instance.getString(221));
                // The start menu has no back key.
                menuCount = 6;
                showBack = false;
                MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, 0, false, true), -1);
                MessageDialog.current.height = Layout.mainMenuHeight;
                MessageDialog.current.setPosition(MessageDialog.current.posX, Layout.mainMenuY);
                widgets[0] = new MessageDialog(HudScreen.instance.getString(46), false, 0, Layout.mainMenuFooterY, 16777215, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 3:
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
                MessageDialog.showMessage(HudScreen.instance.getString(34), 1);
                break;
            case 4:
                // The preview sim is built from the current gender bit and look.
                createSim();
                logMemory("load player");
                sim.playAnimation(4, true, 0);
                logMemory("control animation");
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
                // Defaults: first name 281, in the range 281..292 used while saveFlags bit 0 is
                // clear, and surname 257, in 257..268.
                firstNameId = 281;
                surnameId = 257;
                vector.addElement(HudScreen.instance.getString(224));
                vector.addElement(HudScreen.instance.getString(226));
                vector.addElement(HudScreen.instance.getString(surnameId));
                vector.addElement(HudScreen.instance.getString(firstNameId));
                MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
                MessageDialog.current.setPosition(MessageDialog.current.posX, Layout.simSelectMenuY);
                widgets[0] = null;
                widgets[0] = new MessageDialog(HudScreen.instance.getString(225), false, 0, Layout.simSelectTitleY, 16510213, Graphics.TOP | Graphics.HCENTER);
                itemImages[0] = MediaUtils.loadImage("in_game_menus/tiny_arrow_left", true);
                // Arrows sit left and right of row 0. handleSimMenu moves them as the highlighted
                // row changes.
                relIconPos[0][0] = MessageDialog.current.posX - itemImages[0].getWidth() - Layout.arrowGap;
                relIconPos[0][1] = MessageDialog.current.posY + Layout.arrowOffsetY;
                arrowImages[0] = MediaUtils.loadImage("in_game_menus/tiny_arrow_right", true);
                relIconPosRight[0][0] = MessageDialog.current.posX + MessageDialog.current.width + Layout.arrowGap;
                relIconPosRight[0][1] = MessageDialog.current.posY + Layout.arrowOffsetY;
                break;
            default:
                break;
        }
        setNavButtons(true, showBack);
    }

    /**
     * Rebuilds both soft-key labels: 211 on the left when showSelect is set, 212 on the right when
     * showBack is set.
     */
    private void setNavButtons(boolean showSelect, boolean showBack) {
        widgets[14] = null;
        widgets[15] = null;
        if (showSelect) {
            widgets[14] = new MessageDialog(HudScreen.instance.getString(211), false, Layout.softKeyMargin, Layout.softKeyY, 16510213, Graphics.TOP | Graphics.LEFT);
            widgets[14].font = MessageDialog.smallFont;
            widgets[14].measureText();
        }
        if (showBack) {
            widgets[15] = new MessageDialog(HudScreen.instance.getString(212), false, ScreenLayout.contentWidth - Layout.softKeyMargin, Layout.softKeyY, 16510213, Graphics.TOP | Graphics.RIGHT);
            widgets[15].font = MessageDialog.smallFont;
            widgets[15].measureText();
        }
    }

    /**
     * Seven rows, strings 163..169, in the order handleGameMenu dispatches.
     */
    private void showGameMenu() {
        Vector vector = new Vector();
        Vector disabled = new Vector();
        setHeader(227);
        for (int i1 = 0; i1 < 7; i1++) {
            vector.addElement(HudScreen.instance.getString(163 + i1));
        }
        // Row 0 is disabled while busy (0x20), i.e. on shift, in a crisis or running an action.
        if ((flags & 0x20) != 0) {
            disabled.addElement(new Integer(0));
        }
        // Row 3 (relations) is disabled until some member is known.
        if (knownMembers == 0) {
            disabled.addElement(new Integer(3));
        }
        menuCount = 7;
        MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, menuDefault, true, true), -1);
        setNavButtons(true, true);
    }

    /**
     * Household list. Rows 0..2 open member lists in modes 0..2, and rows 3 and 4 open the upgrade
     * and item lists. When nothing is enabled, 0x2000 makes select keys do nothing.
     */
    private void showHouseholdMenu() {
        int enabled = 5;
        Vector vector = new Vector();
        Vector disabled = new Vector();
        subMenu = 5;
        for (int i2 = 0; i2 < 5; i2++) {
            vector.addElement(HudScreen.instance.getString(170 + i2));
        }
        // With no known members all three member rows are disabled.
        if (knownMembers == 0) {
            disabled.addElement(new Integer(0));
            disabled.addElement(new Integer(1));
            disabled.addElement(new Integer(2));
            enabled -= 3;
        } else if (pendingActions.size() + memberCount >= 3) {
            // Three or more members present or queued disable inviting over and the party.
            disabled.addElement(new Integer(1));
            disabled.addElement(new Integer(2));
            enabled -= 2;
        } else if ((absentBits & 0x20L) != 0L || (saveFlags & 0x200) != 0) {
            // The party row is also disabled when absentBits bit 5 is set or a party was already
            // held today (saveFlags 0x200).
            disabled.addElement(new Integer(2));
            enabled--;
        }
        boolean hasUpgrades = false;
        boolean hasItems = false;
        Enumeration enumeration = forSale.elements();
        while (enumeration.hasMoreElements()) {
            int value = ((Integer) enumeration.nextElement()).intValue();
            // Upgrades are forSale ids 3..6 and items are ids 7 and up. The scan stops once both
            // kinds have been seen.
            if (!hasUpgrades && value >= 3 && value < 7) {
                hasUpgrades = true;
            }
            if (!hasItems && value >= 7) {
                hasItems = true;
            }
            if (hasUpgrades && hasItems) {
                break;
            }
        }
        if (!hasUpgrades) {
            disabled.addElement(new Integer(3));
            enabled--;
        }
        if (!hasItems) {
            disabled.addElement(new Integer(4));
            enabled--;
        }
        menuCount = 5;
        MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
        if (enabled == 0) {
            flags |= 0x2000;
        }
        setNavButtons(enabled > 0, true);
    }

    /**
     * Member list for handleHouseholdMenu. Mode 2 (party) lets several members be marked and
     * appends a confirm row, string 215. The other modes disable anyone busy or on the lot. The
     * party limit counts accepted guests, queued visitors and present members against 3.
     */
    private void showMemberMenu(int mode) {
        Vector vector = new Vector();
        Vector disabled = new Vector();
        int available = 6;
        int count = 0;
        int occupied = selectedCount + pendingActions.size() + memberCount;
        subMenu = mode;
        for (int i5 = 0; i5 < 6; i5++) {
            if ((knownMembers & 1 << i5) != 0) {
                menuIds[count] = (short) (239 + i5);
                vector.addElement(HudScreen.instance.getString(239 + i5));
                // In mode 2 a member already marked (state 2 or 4), on the lot, or beyond the
                // limit of 3 is disabled.
                if (mode == 2) {
                    if (memberState[i5] == 2 || memberState[i5] == 4 || memberSlots[i5] != 0 || occupied >= 3) {
                        disabled.addElement(new Integer(count));
                    }
                } else if (memberState[i5] != 0 || memberSlots[i5] != 0 || mode == 2 && occupied >= 3) {
                    disabled.addElement(new Integer(count));
                    available--;
                }
                count++;
            } else {
                available--;
            }
        }
        // available counts known members not disabled in modes 0 and 1; in mode 2 it counts every
        // known member.
        if (available > 0) {
            if (mode == 2) {
                menuIds[count++] = 215;
                vector.addElement(HudScreen.instance.getString(215));
            }
            setNavButtons(true, true);
        } else {
            flags |= 0x2000;
            setNavButtons(false, true);
        }
        menuCount = count;
        MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
    }

    /**
     * Lists upgrades (subMenu 3, ids below 7) or items (ids 7 and up, at most 6), with a price
     * label for the first row.
     */
    private void showItemsMenu() {
        Vector vector = new Vector();
        int count = 0;
        Enumeration enumeration = forSale.elements();
        while (enumeration.hasMoreElements()) {
            int value = ((Integer) enumeration.nextElement()).intValue();
            if (subMenu == 3) {
                if (value < 7) {
                    menuIds[count++] = (short) (116 + value);
                    vector.addElement(HudScreen.instance.getString(116 + value));
                }
                continue;
            }
            if (value >= 7) {
                menuIds[count++] = (short) (116 + value);
                vector.addElement(HudScreen.instance.getString(116 + value));
            }
            if (count >= 6) {
                break;
            }
        }
        menuCount = count;
        String[] ss;
        (ss = new String[2])[0] = HudScreen.instance.getString(175);
        if (subMenu == 3) {
            // Upgrade ids index upgradeCosts directly (menuIds minus 116). Items index itemCosts
            // from 0 (menuIds minus 123, i.e. id minus 7).
            ss[1] = new StringBuffer().append("").append(upgradeCosts[menuIds[0] - 116]).toString();
        } else {
            ss[1] = new StringBuffer().append("").append(itemCosts[menuIds[0] - 123]).toString();
        }
        MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
        widgets[0] = new MessageDialog(MediaUtils.formatString(ss), false, 0, Layout.panelTop, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Lists the five skills as level with two decimals out of 5. For example, stats 8352 (level 2,
     * progress 160) reads "2.50/5".
     */
    private void showSkillsList() {
        Vector vector = new Vector();
        for (int i1 = 0; i1 < 5; i1++) {
            String s = HudScreen.instance.getString(178 + i1);
            String s1 = new StringBuffer().append(s).append(" - ").append(formatSkill(6 + i1, 2)).toString();
            vector.addElement(new StringBuffer().append(s1).append("/5").toString());
        }
        menuCount = 5;
        MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.LEFT, 0, true, true), -1);
        MessageDialog.current.setPosition(MessageDialog.current.posX, Layout.panelTop);
        widgets[0] = new MessageDialog(HudScreen.instance.getString(183), false, 0, MessageDialog.current.posY + MessageDialog.current.height + Layout.infoGap, Graphics.TOP | Graphics.HCENTER);
        setNavButtons(false, true);
    }

    /**
     * Lists all six members with points out of 100 (for example 12800 >> 8 = 50) and greys out
     * unknown members. Icons are placed row by row.
     */
    private void showRelationsList() {
        Vector vector = new Vector();
        Vector disabled = new Vector();
        boolean anyKnown = false;
        for (int i2 = 0; i2 < 6; i2++) {
            String s = HudScreen.instance.getString(239 + i2);
            vector.addElement(new StringBuffer().append(s).append(" - ").append(String.valueOf(relationValues[i2] >> 8)).append("/")
                    .append(String.valueOf(100)).toString());
            if ((knownMembers & 1 << i2) == 0) {
                disabled.addElement(new Integer(i2));
            } else {
                anyKnown = true;
            }
        }
        menuCount = 6;
        MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
        MessageDialog.current.setPosition(MessageDialog.current.posX, Layout.panelTop);
        int footerY = MessageDialog.current.posY + MessageDialog.current.height + Layout.infoGap;
        if (anyKnown) {
            widgets[0] = new MessageDialog(HudScreen.instance.getString(38), false, 0, footerY, Graphics.TOP | Graphics.HCENTER);
        }
        int rowY = MessageDialog.current.posY;
        for (int i3 = 0; i3 < 6; i3++) {
            // Rows are spaced by font height plus lineGap, the same spacing the dialog uses.
            updateRelationIcons(i3, Layout.relationIconX, rowY);
            rowY += MessageDialog.current.font.getHeight() + MessageDialog.current.lineGap;
        }
        setNavButtons(false, true);
    }

    /**
     * Rows: the sound toggle label, then strings 188..191 (handled in handleOptions as rows 1..4).
     */
    private void showOptionsMenu() {
        Vector vector = new Vector();
        Vector disabled = new Vector();
        if ((saveFlags & 0x8000) != 0) {
            vector.addElement(HudScreen.instance.getString(222));
        } else {
            vector.addElement(HudScreen.instance.getString(220));
        }
        for (int i1 = 0; i1 < 4; i1++) {
            vector.addElement(HudScreen.instance.getString(188 + i1));
        }
        // Row 2 (save) is disabled while on shift.
        if ((flags & 0x4000000) != 0) {
            disabled.addElement(new Integer(2));
        }
        menuCount = 5;
        MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
        setNavButtons(true, true);
    }

    /**
     * Stacks the current goal text (while houseLevel is below 15) and the non-empty wants from
     * widgets[0] down. If none apply, string 214 is shown.
     */
    private void showThoughtList() {
        int count = 0;
        int y = Layout.goalListTop;
        if (houseLevel < 15) {
            String s = HudScreen.instance.getString(86 + houseLevel);
            widgets[0] = new MessageDialog(s, false, 0, y, 16777215, Graphics.TOP | Graphics.HCENTER);
            count++;
            y += widgets[0].height;
        }
        for (int i3 = 0; i3 < 3; i3++) {
            if (thoughtSlots[i3] != -1) {
                String s = HudScreen.instance.getString(thoughtSlots[i3]);
                widgets[count] = new MessageDialog(s, false, 0, y, 16777215, Graphics.TOP | Graphics.HCENTER);
                y += widgets[count++].height;
            }
        }
        if (count == 0) {
            String s = HudScreen.instance.getString(214);
            widgets[count] = new MessageDialog(s, false, 0, y, 16777215, Graphics.TOP | Graphics.HCENTER);
        }
        setNavButtons(false, true);
    }

    /**
     * Career screen: the current job, then the offer with its requirements. Requirement rows fill
     * two columns, left then right, with y advancing after each pair.
     */
    private void showCareerInfo() {
        int top = Layout.panelTop;
        int row = 0;
        widgets[0] = new MessageDialog(HudScreen.instance.getString(198), false, 0, top, 16510213, Graphics.TOP | Graphics.HCENTER);
        row++;
        int y = top + widgets[0].height;
        // addJobRows returns the index of its last widget, so row follows whichever branch ran.
        if (currentJob != -1) {
            row = addJobRows(y, currentJob, 1);
        } else {
            widgets[1] = new MessageDialog(HudScreen.instance.getString(214), false, 0, y, 16777215, Graphics.TOP | Graphics.HCENTER);
            widgets[1].font = MessageDialog.smallFont;
            widgets[1].measureText();
        }
        int y2 = widgets[row].posY + widgets[row].height;
        row++;
        widgets[row] = new MessageDialog(HudScreen.instance.getString(199), false, 0, y2, 16510213, Graphics.TOP | Graphics.HCENTER);
        int y3 = y2 + widgets[row++].height;
        if (jobOffer != -1) {
            int last = addJobRows(y3, jobOffer, row);
            int y4 = widgets[last].posY + widgets[last].height;
            last++;
            widgets[last] = new MessageDialog(HudScreen.instance.getString(200), false, 0, y4, 16510213, Graphics.TOP | Graphics.HCENTER);
            int y5 = y4 + widgets[last++].height;
            int shown = 0;
            for (int i9 = 0; i9 < 5; i9++) {
                if (jobTable[jobOffer][5 + i9] > 0) {
                    String s = new StringBuffer().append(HudScreen.instance.getString(178 + i9)).append(" ").append(jobTable[jobOffer][5 + i9]).toString();
                    // An even count of shown rows goes left at x 0, an odd count right-aligned at
                    // contentWidth. Example: skills 6 and 8 required put the first on the left and
                    // the second on the right of the same line.
                    widgets[last] = new MessageDialog(s, false, shown % 2 == 0 ? 0 : ScreenLayout.contentWidth, y5, 16777215, shown % 2 == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                    widgets[last].font = MessageDialog.smallFont;
                    widgets[last].measureText();
                    if (++shown % 2 == 0) {
                        y5 += widgets[last].height;
                    }
                    last++;
                }
            }
            // The good-relations requirement from column 3 continues the same two-column pattern.
            if (jobTable[jobOffer][3] > 0) {
                String s = new StringBuffer().append(HudScreen.instance.getString(166)).append(" ").append(jobTable[jobOffer][3]).toString();
                widgets[last] = new MessageDialog(s, false, shown % 2 == 0 ? 0 : ScreenLayout.contentWidth, y5, 16777215, shown % 2 == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                widgets[last].font = MessageDialog.smallFont;
                widgets[last].measureText();
            }
        } else {
            widgets[row] = new MessageDialog(HudScreen.instance.getString(214), false, 0, y3, 16777215, Graphics.TOP | Graphics.HCENTER);
            widgets[row].font = MessageDialog.smallFont;
            widgets[row].measureText();
        }
        setNavButtons(false, true);
    }

    /**
     * Writes three rows at index, index+1 and index+2: job name, hours and pay (column 0 times
     * 10). Returns the last index used. Hours from 12 on are shown minus 12 with string 162,
     * earlier ones with 161; for example start 9 and end 17 read 9(161)-5(162).
     */
    private int addJobRows(int y, int job, int index) {
        String s = HudScreen.instance.getString(201 + job);
        int rowY = y;
        int i5 = index;
        widgets[i5] = new MessageDialog(s, false, 0, rowY, 16777215, Graphics.TOP | Graphics.HCENTER);
        widgets[i5].font = MessageDialog.smallFont;
        widgets[i5].measureText();
        int i7 = rowY + widgets[i5++].height;
        String s1 = "";
        String s2;
        if (jobTable[job][1] - 12 >= 0) {
            String s3 = new StringBuffer().append(s1).append(jobTable[job][1] - 12).toString();
            s2 = new StringBuffer().append(s3).append(HudScreen.instance.getString(162)).toString();
        } else {
            String s3 = new StringBuffer().append(s1).append(jobTable[job][1]).toString();
            s2 = new StringBuffer().append(s3).append(HudScreen.instance.getString(161)).toString();
        }
        String s3 = new StringBuffer().append(s2).append("-").toString();
        String s4;
        if (jobTable[job][2] - 12 >= 0) {
            String s5 = new StringBuffer().append(s3).append(jobTable[job][2] - 12).toString();
            s4 = new StringBuffer().append(s5).append(HudScreen.instance.getString(162)).toString();
        } else {
            String s5 = new StringBuffer().append(s3).append(jobTable[job][2]).toString();
            s4 = new StringBuffer().append(s5).append(HudScreen.instance.getString(161)).toString();
        }
        widgets[i5] = new MessageDialog(s4, false, 0, i7, 16777215, Graphics.TOP | Graphics.HCENTER);
        widgets[i5].font = MessageDialog.smallFont;
        widgets[i5].measureText();
        int i8 = i7 + widgets[i5++].height;
        String s5 = new StringBuffer().append(HudScreen.instance.getString(333)).append(jobTable[job][0] * 10).toString();
        widgets[i5] = new MessageDialog(s5, false, 0, i8, 16777215, Graphics.TOP | Graphics.HCENTER);
        widgets[i5].font = MessageDialog.smallFont;
        widgets[i5].measureText();
        return i5;
    }

    /**
     * Info list of strings 206..210, handled in handleMenu case 6.
     */
    private void showInfoScreen() {
        Vector vector = new Vector();
        for (int i1 = 0; i1 < 5; i1++) {
            vector.addElement(HudScreen.instance.getString(206 + i1));
        }
        menuCount = 5;
        MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
        setNavButtons(true, true);
    }

    /**
     * Switches state and clears subMenu. While paused it redirects the change into prevState
     * instead.
     */
    public final void setState(int newState) {
        // Opening the menu stops the hazard loop. Clearing 0x10 lets updateHazardSound start it
        // again after play resumes.
        if (newState == 11 && (saveFlags & 0x10) != 0) {
            MediaUtils.stopPlayer(31);
            saveFlags &= ~0x10;
        }
        // Entering live play resets the frame timing, so the time spent elsewhere is not charged
        // to frameDelta, and hides the soft keys.
        if (newState == 9) {
            stateDeadline = System.currentTimeMillis();
            setNavButtons(false, false);
        }
        // While paused only prevState changes, so resume lands in the requested state. The
        // background saved for resume is the current one.
        if (state == 14) {
            lastState = prevState;
            prevState = newState;
            prevLogoImage = logoImage;
            logoImage = MediaUtils.loadImage("splashscreens/Sims2Logo", true);
        } else {
            lastState = state;
            state = newState;
            gc();
        }
        // Every state change starts on page 0.
        subMenu = 0;
    }

    /**
     * Chooses a member's two icons (partner or roommate, then love or friends) and places them at
     * x and y. The first icon sits Layout.iconOffset to the right of the second.
     */
    private void updateRelationIcons(int member, int x, int y) {
        if (member == partnerSlot) {
            itemImages[member] = MediaUtils.loadImage("in_game_menus/Relationships_Joined", true);
        } else if (member == roommateSlot) {
            itemImages[member] = MediaUtils.loadImage("in_game_menus/Roommates", true);
        } else {
            itemImages[member] = null;
        }
        // 17920 is 70 points and 11520 is 45; below 45 there is no icon.
        if (relationValues[member] >= 17920) {
            arrowImages[member] = MediaUtils.loadImage("in_game_menus/Relationships_Love", true);
        } else if (relationValues[member] >= 11520) {
            arrowImages[member] = MediaUtils.loadImage("in_game_menus/Relationships_Friends", true);
        } else {
            arrowImages[member] = null;
        }
        if (itemImages[member] != null) {
            relIconPos[member][0] = x + Layout.iconOffset;
            relIconPos[member][1] = y;
        }
        if (arrowImages[member] != null) {
            relIconPosRight[member][0] = x;
            relIconPosRight[member][1] = y;
        }
    }

    /**
     * Game menu input. Key 1024 returns to live play and ends the bubble. A confirm opens the
     * sub-screen for the highlighted row and makes that row the new menuKind.
     */
    private void handleGameMenu(boolean confirmed) {
        if (HudScreen.instance.isKeyHeld(1024)) {
            setState(9);
            clearMenus();
            thoughtExpire = nowTime - 1L;
            return;
        }
        if (confirmed) {
            clearMenus();
            menuKind = menuChoice;
            subMenu = 0;
            setHeader(163 + menuKind);
            switch (menuChoice) {
                case 0:
                    showHouseholdMenu();
                    return;
                case 1:
                    showThoughtList();
                    return;
                case 2:
                    showCareerInfo();
                    return;
                case 3:
                    showRelationsList();
                    return;
                case 4:
                    showSkillsList();
                    return;
                case 5:
                    showOptionsMenu();
                    return;
                case 6:
                    showInfoScreen();
                    return;
                default:
                    return;
            }
        }
        if (lastMenu != menuChoice) {
            lastMenu = menuChoice;
        }
    }

    /**
     * Household screens, keyed by subMenu: 0..2 member lists, 3 and 4 shop lists, 5 the household
     * list, 6 and 7 buy confirmation, any other value a result page. Returns true only when the
     * household list itself closes.
     */
    private boolean handleHouseholdMenu(boolean confirmed) {
        boolean close = false;
        boolean back = false;
        switch (subMenu) {
            case 0:
            case 1:
                back = handleCallMember(confirmed);
                break;
            case 2:
                back = handleInvite(confirmed);
                break;
            case 3:
            case 4:
                back = handleBuyMenu(confirmed);
                break;
            // The household list: key 1024 closes it, and a confirm opens the page for the row,
            // using the row as the page number.
            case 5:
                if (HudScreen.instance.isKeyHeld(1024)) {
                    close = true;
                    break;
                }
                // With nothing selectable, a select key sets MessageDialog.busy back to true
                // instead of opening a page.
                if ((flags & 0x2000) != 0) {
                    if (!HudScreen.instance.isKeyHeld(256) && !HudScreen.instance.isKeyHeld(512)) {
                        break;
                    }
                    MessageDialog.busy = true;
                    break;
                }
                if (confirmed) {
                    clearMenus();
                    setHeader(170 + menuChoice);
                    subMenu = menuChoice;
                    switch (menuChoice) {
                        case 0:
                            showMemberMenu(menuChoice);
                            break;
                        case 1:
                            showMemberMenu(menuChoice);
                            break;
                        case 2:
                            showMemberMenu(menuChoice);
                            break;
                        // A shop list with no rows gets no select key, and handleBuyMenu then only
                        // accepts back.
                        case 3:
                        case 4:
                            showItemsMenu();
                            playSoundIfEnabled(38, 1);
                            setNavButtons(menuCount != 0, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Buy confirmation. Result 1 means yes. An upgrade is bought by its id (3..6); an item
            // by purchaseIndex + 7, because handleBuyMenu subtracted 123 rather than 116.
            case 6:
            case 7: {
                String s = "";
                if (confirmed && MessageDialog.current.getResult() == 1) {
                    boolean failed = false;
                    if (subMenu == 6) {
                        if (buyItem(purchaseIndex)) {
                            s = HudScreen.instance.getString(10);
                            playSoundIfEnabled(37, 1);
                        } else {
                            failed = true;
                        }
                    } else if (buyItem(purchaseIndex + 7)) {
                        s = HudScreen.instance.getString(9);
                        playSoundIfEnabled(40, 1);
                    } else {
                        failed = true;
                    }
                    // Failure means the funds were short; string 28 replaces the success text.
                    if (failed) {
                        s = HudScreen.instance.getString(28);
                    }
                } else if (confirmed) {
                    if (subMenu == 6) {
                        s = HudScreen.instance.getString(27);
                    } else {
                        s = HudScreen.instance.getString(25);
                    }
                } else if (HudScreen.instance.isKeyHeld(1024)) {
                    back = true;
                }
                if (!s.equals("")) {
                    clearMenus();
                    // 0x40000, set by handleBuyMenu for items, chooses header 174 instead of 173
                    // on the result page.
                    if ((flags & 0x40000) != 0) {
                        setHeader(174);
                    } else {
                        setHeader(173);
                    }
                    MessageDialog.showMessage(s, 1);
                    subMenu = 8;
                    setNavButtons(false, true);
                    flags &= ~0x40000;
                }
                break;
            }
            // Result pages (8 and any unlisted value): a confirm or key 1024 returns to the
            // household list and ends the bubble.
            default:
                if (!confirmed && !HudScreen.instance.isKeyHeld(1024)) {
                    break;
                }
                back = true;
                thoughtExpire = nowTime - 1L;
                break;
        }
        // Leaving a page clears the "nothing selectable" flag, so the rebuilt list sets it afresh.
        if (close || back) {
            flags &= ~0x2000;
        }
        if (back) {
            subMenu = 5;
            clearMenus();
            setHeader(163 + menuKind);
            showHouseholdMenu();
        }
        return close;
    }

    /**
     * Options rows on page 0: 0 sound, 1 a text page, 2 save, 3 restart, 4 about. On other pages a
     * confirm closes the page or acts on the answer. Returns true when the options screen should
     * close.
     */
    private boolean handleOptions(boolean confirmed) {
        boolean close = false;
        if (HudScreen.instance.isKeyHeld(1024)) {
            close = true;
        }
        if (confirmed) {
            // handleStartMenu also comes here with menuChoice 4 to open the about page.
            if (subMenu == 0) {
                switch (menuChoice) {
                    case 0:
                        toggleSound();
                        showOptionsMenu();
                        break;
                    case 1: {
                        clearMenus();
                        setHeader(188);
                        subMenu = menuChoice;
                        MessageDialog.showDialog(HudScreen.instance.getString(326), 0, 0, true, false);
                        setNavButtons(false, true);
                        break;
                    }
                    case 2:
                    case 3: {
                        String s = HudScreen.instance.getString(196);
                        clearMenus();
                        setHeader(188 + menuChoice - 1);
                        subMenu = menuChoice;
                        if (menuChoice == 2) {
                            s = HudScreen.instance.getString(192);
                        }
                        // Rows 2 and 3 ask yes/no (strings 192 and 196). The answer is handled on
                        // the next confirm under subMenu 2 or 3.
                        MessageDialog.showMessage(s, 2);
                        setNavButtons(true, true);
                        break;
                    }
                    // About page: strings 328 and 46, 331, and 330 followed by the MIDlet-Version
                    // property.
                    case 4: {
                        clearMenus();
                        setHeader(191);
                        subMenu = menuChoice;
                        int y = Layout.aboutTop;
                        String s = new String();
                        String s1 = new StringBuffer().append(s).append(HudScreen.instance.getString(328)).toString();
                        String s2 = new StringBuffer().append(s1).append(" ").toString();
                        String s3 = new StringBuffer().append(s2).append(HudScreen.instance.getString(46)).toString();
                        widgets[0] = new MessageDialog(s3, false, 0, y, Graphics.TOP | Graphics.HCENTER);
                        int y2 = y + (widgets[0].height + Layout.aboutLineGap);
                        widgets[1] = new MessageDialog(HudScreen.instance.getString(331), false, 0, y2, Graphics.TOP | Graphics.HCENTER);
                        int y3 = y2 + (widgets[1].height + Layout.aboutLineGap);
                        String s4 = new StringBuffer().append(HudScreen.instance.getString(330))
                                .append(getAppProperty("MIDlet-Version")).toString();
                        widgets[2] = new MessageDialog(s4, false, 0, y3, Graphics.TOP | Graphics.HCENTER);
                        setNavButtons(false, true);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (subMenu) {
                    case 1:
                    case 4:
                        close = true;
                        break;
                    // Save confirmation; confirmSave returns false when it shows a result page.
                    case 2:
                        close = confirmSave(confirmed);
                        break;
                    case 3:
                        // Yes to restart: members are removed from the map first, then
                        // exitGame(true) resets the game and returns to the start menu.
                        if (MessageDialog.current.getResult() == 1) {
                            for (int i2 = 0; i2 < 6; i2++) {
                                if (members[i2] != null) {
                                    releaseMember(i2);
                                }
                            }
                            exitGame(true);
                            break;
                        }
                        close = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return close;
    }

    /**
     * Flips the sound bit, plays a confirmation only when turning on, and stores the choice in
     * options byte 0 of the GameOptions record so it survives restarts.
     */
    public final void toggleSound() {
        saveFlags ^= 0x8000;
        if ((saveFlags & 0x8000) != 0) {
            playSoundIfEnabled(39, 1);
            Layout.gameOptions[0] = 1;
        } else {
            MediaUtils.stopSound();
            Layout.gameOptions[0] = 0;
        }
        writeRecord("GameOptions", Layout.gameOptions);
    }

    /**
     * On yes, saves and shows string 193 on success or 341 on failure. subMenu 1 then makes the
     * next confirm close options. On no, returns true at once.
     */
    private boolean confirmSave(boolean confirmed) {
        boolean close = true;
        if (confirmed && MessageDialog.current.getResult() == 1) {
            clearMenus();
            setHeader(189);
            MessageDialog.showMessage(HudScreen.instance.getString(saveGame() ? 193 : 341), 1);
            setNavButtons(false, true);
            subMenu = 1;
            close = false;
        }
        return close;
    }

    /**
     * Call or invite-over page (subMenu 0 or 1). The selected member either is at work or rolls to
     * accept. Each call changes the relationship by one point up or down and ends with a result
     * page.
     */
    private boolean handleCallMember(boolean confirmed) {
        boolean back = false;
        if (HudScreen.instance.isKeyHeld(1024)) {
            back = true;
        } else if ((flags & 0x2000) != 0) {
            if (HudScreen.instance.isKeyHeld(256) || HudScreen.instance.isKeyHeld(512)) {
                MessageDialog.busy = true;
            }
        } else if (confirmed) {
            boolean accepted = false;
            boolean unavailable = false;
            // menuIds holds 239 plus the slot, so this recovers the member slot.
            int member = menuIds[menuChoice] - 239;
            playSoundIfEnabled(38, 1);
            String s;
            // Weekdays only: a member is unavailable from their start hour until their end hour.
            // Example: hours [9,17] make Tuesday 10:00 unavailable, while day 5 at 10:00 rolls
            // normally.
            if (day != 5 && day != 6 && hour >= memberWorkHours[member][0] && hour < memberWorkHours[member][1]) {
                unavailable = true;
                s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(324), HudScreen.instance.getString(239 + member)});
            } else {
                boolean success = rollSuccess(member, false);
                // From 23:00 to 5:59 both of two rolls must succeed.
                if (hour > 22 || hour < 6) {
                    success = success && rollSuccess(member, false);
                }
                // Calling (mode 0) raises stat 4 by 1024, which also extends the current partner's
                // stay through changeStat.
                if (subMenu == 0) {
                    changeStat(4, 1024);
                } else if (subMenu == 1) {
                    // Invite-over always fails from 2:00 to 5:59, but always succeeds for member 0
                    // or before scripted step 14.
                    if (hour >= 2 && hour < 6) {
                        success = false;
                    }
                    if (member == 0 || eventStep < 14) {
                        success = true;
                    }
                }
                accepted = success;
                if (success) {
                    // 256 is one relationship point.
                    changeRelationship(member, 256);
                    if (subMenu == 1) {
                        queueAction(member, 39, (short) 1);
                    }
                    s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(323), HudScreen.instance.getString(239 + member)});
                } else {
                    changeRelationship(member, -256);
                    s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(322), HudScreen.instance.getString(239 + member)});
                }
            }
            if (!s.equals("")) {
                clearMenus();
                setHeader(170 + subMenu);
                MessageDialog.showMessage(s, 1);
                // Unavailable results show no bubble; otherwise the bubble is plus or minus for
                // Timing.thoughtDuration.
                if (!unavailable) {
                    if (!accepted) {
                        bubbleKind = 1;
                    } else {
                        bubbleKind = 0;
                    }
                    thoughtExpire = nowTime + Timing.thoughtDuration;
                    thoughtImage = null;
                }
                subMenu = 8;
                setNavButtons(false, true);
            }
        }
        return back;
    }

    /**
     * Party page. Member rows roll for acceptance and are marked 2 (yes) or 4 (no). The last row
     * confirms: accepted guests are charged and queued, and declines are reset. Back cancels all
     * marks.
     */
    private boolean handleInvite(boolean confirmed) {
        boolean back = false;
        if (HudScreen.instance.isKeyHeld(1024)) {
            // Key 1024 throws away every mark, so no member stays stuck at 2 or 4.
            for (int i1 = 0; i1 < 6; i1++) {
                if (memberState[i1] == 2 || memberState[i1] == 4) {
                    memberState[i1] = 0;
                }
            }
            back = true;
            widgets[0] = null;
            selectedCount = 0;
        } else if ((flags & 0x2000) != 0) {
            if (HudScreen.instance.isKeyHeld(256) || HudScreen.instance.isKeyHeld(512)) {
                MessageDialog.busy = true;
            }
        } else if (confirmed) {
            // Rows before the last are members; the last is the confirm row added by
            // showMemberMenu.
            if (menuChoice < menuCount - 1) {
                int member = menuIds[menuChoice] - 239;
                boolean accepted = rollSuccess(member, false);
                String[] ss = new String[2];
                if (accepted) {
                    memberState[member] = 2;
                    selectedCount++;
                } else {
                    memberState[member] = 4;
                }
                showMemberMenu(subMenu);
                if (accepted) {
                    ss[0] = HudScreen.instance.getString(323);
                } else {
                    ss[0] = HudScreen.instance.getString(322);
                }
                ss[1] = HudScreen.instance.getString(239 + member);
                widgets[0] = null;
                widgets[0] = new MessageDialog(MediaUtils.formatString(ss), false, 0, Layout.socialResultY, 16711680, Graphics.TOP | Graphics.HCENTER);
            } else {
                int invited = 0;
                for (int i2 = 0; i2 < 6; i2++) {
                    if (memberState[i2] == 2) {
                        invited++;
                    }
                }
                if (invited > 0) {
                    // Costs 10 per accepted guest, so three guests cost 30. Guests are queued for
                    // slots 47, 48 and 49 in row order, and addMember moves them on if a slot is
                    // taken.
                    if (adjustFunds(-10 * invited, true, false)) {
                        back = true;
                        int order = 0;
                        for (int i3 = 0; i3 < menuCount - 1; i3++) {
                            int member = Math.abs(menuIds[i3]) - 239;
                            if (memberState[member] == 2) {
                                queueAction(member, 47 + order++, (short) 2);
                            } else if (memberState[member] == 4) {
                                memberState[member] = 0;
                            }
                        }
                        playSoundIfEnabled(38, 1);
                        // At houseLevel 12, a party with at least two guests meets the goal. 0x200
                        // blocks another party until startNewDay.
                        if (houseLevel == 12 && order >= 2) {
                            saveFlags |= 0x4000;
                        }
                        saveFlags |= 0x200;
                    } else {
                        widgets[0] = null;
                        widgets[0] = new MessageDialog(HudScreen.instance.getString(18), false, 0, Layout.socialResultY, 16711680, Graphics.TOP | Graphics.HCENTER);
                        for (int i2 = 0; i2 < 6; i2++) {
                            if (memberState[i2] == 2 || memberState[i2] == 4) {
                                memberState[i2] = 0;
                            }
                        }
                    }
                } else {
                    widgets[0] = null;
                    widgets[0] = new MessageDialog(HudScreen.instance.getString(325), false, 0, Layout.socialResultY, 16711680, Graphics.TOP | Graphics.HCENTER);
                }
                // The list is rebuilt afterwards unless the page is closing.
                selectedCount = 0;
                if (!back) {
                    showMemberMenu(subMenu);
                }
            }
        }
        return back;
    }

    /**
     * Upgrade or item list. A confirm asks for purchase confirmation on page 6 or 7 and stores
     * purchaseIndex. Moving the highlight refreshes the price label.
     */
    private boolean handleBuyMenu(boolean confirmed) {
        boolean back = false;
        if (menuCount == 0) {
            if (HudScreen.instance.isKeyHeld(1024)) {
                back = true;
            }
        } else if (HudScreen.instance.isKeyHeld(1024)) {
            back = true;
        } else if (confirmed) {
            clearMenus();
            int base;
            // purchaseIndex is the upgrade id (menuIds minus 116) or the item id minus 7 (menuIds
            // minus 123).
            if (subMenu == 3) {
                base = 116;
                subMenu = 6;
            } else {
                base = 123;
                subMenu = 7;
                flags |= 0x40000;
            }
            purchaseIndex = menuIds[menuChoice] - base;
            MessageDialog.showMessage(HudScreen.instance.getString(176), 2);
            setNavButtons(true, true);
        } else if (prevChoice != menuChoice) {
            String[] ss;
            (ss = new String[2])[0] = HudScreen.instance.getString(175);
            if (subMenu == 3) {
                ss[1] = new StringBuffer().append("").append(upgradeCosts[menuIds[menuChoice] - 116]).toString();
            } else {
                ss[1] = new StringBuffer().append("").append(itemCosts[menuIds[menuChoice] - 123]).toString();
            }
            widgets[0] = null;
            widgets[0] = new MessageDialog(MediaUtils.formatString(ss), false, 0, Layout.panelTop, Graphics.TOP | Graphics.HCENTER);
        }
        return back;
    }

    /**
     * Live-play keys: 2048 flips the panel and 1024 opens the in-game menu.
     */
    private void handleGameKeys() {
        if (HudScreen.instance.isKeyHeld(2048)) {
            HudScreen.instance.togglePanelFlip();
        }
        if (HudScreen.instance.isKeyHeld(1024)) {
            openGameMenu();
        }
    }

    /**
     * Character creation. Left or right keys change the highlighted row's value: row 0 gender, 1
     * look, 2 surname, 3 first name. When the dialog closes, a result starts the game and no
     * result returns to the start menu.
     */
    private void handleSimMenu() {
        boolean reload = false;
        int row = MessageDialog.current.selectedIndex;
        if (!MessageDialog.busy) {
            itemImages[0] = null;
            arrowImages[0] = null;
            // Wants are filled before loading, so the first update has goals to show.
            if (menuChoice >= 0) {
                for (int i2 = 0; i2 < 3; i2++) {
                    if (thoughtSlots[i2] == -1) {
                        thoughtSlots[i2] = pickRandomEvent();
                    }
                }
                setState(8);
                clearMenus();
                showLogo();
                return;
            }
            // Cancelling resets gender and look, so the next visit starts from the defaults.
            setState(2);
            saveFlags &= ~1;
            simLook = 0;
        } else if (HudScreen.instance.isKeyHeld(4) || HudScreen.instance.isKeyHeld(8)) {
            // Switching gender moves the first name by 12 between the ranges 281..292 and
            // 269..280, keeping the same position within the list.
            if (row == 0) {
                if ((saveFlags & 1) != 0) {
                    saveFlags &= ~1;
                    firstNameId += 12;
                    MessageDialog.current.lines.setElementAt(HudScreen.instance.getString(224), 0);
                } else {
                    saveFlags |= 1;
                    firstNameId -= 12;
                    MessageDialog.current.lines.setElementAt(HudScreen.instance.getString(223), 0);
                }
                MessageDialog.current.lines.setElementAt(HudScreen.instance.getString(firstNameId), 3);
                reload = true;
            } else if (row == 1) {
                // Twelve look values 0..11. createSim reduces them modulo 11.
                simLook = nextIndex(simLook, 0, 12, true);
                reload = true;
            } else if (row == 2) {
                surnameId = nextIndex(surnameId, 257, 12, true);
                MessageDialog.current.lines.setElementAt(HudScreen.instance.getString(surnameId), 2);
            } else {
                // First names cycle within the range of the current gender: 269..280 with bit 0
                // set, 281..292 otherwise.
                int first = 269;
                if ((saveFlags & 1) == 0) {
                    first += 12;
                }
                firstNameId = nextIndex(firstNameId, first, 12, true);
                MessageDialog.current.lines.setElementAt(HudScreen.instance.getString(firstNameId), 3);
            }
        }
        if (MessageDialog.busy && row != MessageDialog.current.previousIndex) {
            int top;
            // Arrow y for the highlighted row is top plus row times (font height plus lineGap).
            int y = (top = MessageDialog.current.posY + Layout.arrowOffsetY) + row * (MessageDialog.current.font.getHeight() + MessageDialog.current.lineGap);
            relIconPos[0][0] = MessageDialog.current.posX - itemImages[0].getWidth() - Layout.arrowGap;
            relIconPos[0][1] = y;
            relIconPosRight[0][0] = MessageDialog.current.posX + MessageDialog.current.width + Layout.arrowGap;
            relIconPosRight[0][1] = y;
        }
        // Gender and look change the preview sim, so it is rebuilt and animated again.
        if (reload) {
            createSim();
            sim.playAnimation(4, true, 0);
            gc();
        }
    }

    /**
     * Null-safe membership test; RecordStore.listRecordStores returns null when the MIDlet has no
     * stores.
     */
    private boolean containsString(String[] ss, String s) {
        if (ss == null) {
            return false;
        }
        for (int i1 = 0; i1 < ss.length; i1++) {
            if (ss[i1].equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start menu rows: 0 new game, 1 load, 2 sound, 3 info, 4 about, 5 exit. Rows 0 and 5 open a
     * confirmation page that handleMenuState answers.
     */
    private void handleStartMenu() {
        clearMenus();
        switch (menuChoice) {
            case 0:
                // An existing save makes a new game ask for confirmation first (page 1).
                if (containsString(RecordStore.listRecordStores(), "Save Slot 1")) {
                    logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
                    MessageDialog.showMessage(HudScreen.instance.getString(194), 2);
                    setNavButtons(true, true);
                    subMenu = 1;
                    return;
                }
                setState(3);
                return;
            case 1: {
                if (loadGame()) {
                    setState(8);
                    showLogo();
                    return;
                }
                // A failed load deletes the record, so the load row is disabled from then on, and
                // a notice page (2) is shown.
                deleteRecord("Save Slot 1");
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
                MessageDialog.showMessage(HudScreen.instance.getString(195), 2);
                setNavButtons(false, true);
                subMenu = 2;
                return;
            }
            case 2:
                toggleSound();
                setState(2);
                return;
            // Reuses the in-game info screen by replaying row 6, which sets menuKind 6.
            case 3:
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
                menuChoice = 6;
                handleGameMenu(true);
                return;
            case 4: {
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
                menuChoice = 4;
                handleOptions(true);
                return;
            }
            case 5: {
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
                MessageDialog.showMessage(HudScreen.instance.getString(196), 2);
                setNavButtons(true, true);
                subMenu = 3;
                return;
            }
            default:
                setState(2);
                return;
        }
    }

    /**
     * Once the announcement dialog closes, clears it, ends the bubble, drops all icons and returns
     * to live play rather than to the social menu.
     */
    private void closeAnnouncement() {
        if (!MessageDialog.busy) {
            clearMenus();
            thoughtExpire = nowTime - 1L;
            thoughtImage = null;
            for (int i1 = 0; i1 < 6; i1++) {
                itemImages[i1] = null;
                arrowImages[i1] = null;
            }
            setState(9);
        }
    }

    /**
     * Handles a tap on an actor. For a sim, the player walks to it for social play. For an object,
     * an option menu is built from actionMenus (or from flags for object 38) with a cancel row,
     * and state 10 is entered.
     */
    public final void selectActor(Actor actor) {
        int id = actor.id;
        if (actor instanceof Sim) {
            // Tapping the current partner again while the sim is walking is ignored, so the
            // approach is not restarted.
            if (actor != this.selected || !sim.walking) {
                finishAction(true, true);
                this.selected = actor;
                // Member actors have ids 56..61, so this gives slot 0..5.
                activeSlot = id - 56;
                actionId = id;
                sim.queueFollow(actor);
                sim.queueFollowOnce(actor, true);
                // Only a member on the lot (presence bit clear) gets queueState(4).
                if ((absentBits & 1L << actor.id) == 0L) {
                    sim.queueState(4);
                    return;
                }
            }
        } else {
            Vector vector = new Vector();
            int count = 0;
            boolean allowed = true;
            // Object 38's rows are flag-driven: 82 when a job exists and a shift is due, and 83
            // when an event is scheduled, which needs more than 100 funds once it is in progress.
            if (id == 38) {
                if (currentJob != -1 && (flags & 0x1000) != 0) {
                    count++;
                    vector.addElement(HudScreen.instance.getString(82));
                }
                if ((flags & 0x100) != 0 && ((flags & 0x200) == 0 || funds > 100)) {
                    count++;
                    vector.addElement(HudScreen.instance.getString(83));
                }
            } else {
                // These objects require checkNeeds. On failure no menu opens, and checkNeeds posts
                // message 16.
                if (id == 15 || id == 26 || id == 27 || id == 28 || id == 30) {
                    allowed = checkNeeds(false);
                }
                if (allowed) {
                    // Option strings are consecutive from column 0 of the object's actionMenus
                    // row.
                    int row = id - 7;
                    count = actionMenus[row][1];
                    for (int i3 = 0; i3 < count; i3++) {
                        vector.addElement(HudScreen.instance.getString(actionMenus[row][0] + i3));
                    }
                }
            }
            // The cancel row, string 213, is always last; state 10 relies on that position.
            if (allowed) {
                vector.addElement(HudScreen.instance.getString(213));
                count++;
                target = actor;
                menuCount = count;
                MessageDialog.show(new MessageDialog(vector, 1, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
                setState(10);
            }
        }
    }

    /**
     * Routes a social menu result to the handler for the submenu in menuAction.
     */
    private void handleSocialChoice() {
        switch (menuAction) {
            case 0:
                handleSocialRoot();
                return;
            case 1:
                handleTalk();
                return;
            case 2:
                handleActivity();
                return;
            case 3:
                handleFriendly();
                return;
            case 4:
                handleRomance();
                return;
            case 5:
                handleRelationship();
                return;
            // After a message page, the next confirm reopens the root social menu.
            case 6:
                openSocialMenu(false);
                break;
            default:
                break;
        }
    }

    /**
     * Screen header in widgets[13], upper-cased. In live play the same slot holds the day label.
     */
    private void setHeader(int textId) {
        String s;
        String upper = (s = HudScreen.instance.getString(textId)).toUpperCase();
        widgets[13] = new MessageDialog(upper, false, 0, 5, 16510213, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Leaves social play. Returns to the state from before it, restores both sims' facing and
     * drops the partner's icons.
     */
    private void endSocial() {
        menuAction = -1;
        clearMenus();
        setState(lastState);
        thoughtExpire = nowTime - 1L;
        thoughtImage = null;
        sim.setDirection(savedSimDirection);
        selected.setDirection(savedTargetDirection);
        itemImages[activeSlot] = null;
        arrowImages[activeSlot] = null;
    }

    /**
     * Root social rows: 0..3 open the talk, activity, friendly and romance submenus, 4 the
     * relationship submenu, and 5 ends the talk and sends the member home.
     */
    private void handleSocialRoot() {
        switch (menuChoice) {
            case 0:
                openTalkMenu(true);
                return;
            case 1:
                openActivityMenu(true);
                return;
            case 2:
                openFriendlyMenu(true);
                return;
            case 3:
                openRomanceMenu(true);
                return;
            case 4:
                openRelationshipMenu();
                return;
            case 5: {
                endSocial();
                sendMemberHome(activeSlot);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Talk topics are the rows 0..5. socialEffects row 0 gives the change, and the sound follows
     * whether the topic was liked.
     */
    private void handleTalk() {
        int topic = this.menuChoice;
        playReactionSound(24, 16, 23, 15, rateInteraction(topic, 0));
        thoughtExpire = nowTime + Timing.thoughtDuration;
        changeStat(4, 1024);
        if (state != 13 && !checkSocialGoals()) {
            openTalkMenu(false);
        }
    }

    /**
     * Activities use topics 8..13 and socialEffects row 3.
     */
    private void handleActivity() {
        int topic = 8 + menuChoice;
        playReactionSound(26, 18, 25, 17, rateInteraction(topic, 3));
        thoughtExpire = nowTime + Timing.thoughtDuration;
        changeStat(4, 1024);
        clearThoughtSlot(312);
        if (state != 13 && !checkSocialGoals()) {
            // Below 15 points the activity submenu is disabled at the root, so the root menu is
            // shown instead.
            if (relationValues[activeSlot] < 3840) {
                openSocialMenu(false);
                return;
            }
            openActivityMenu(false);
        }
    }

    /**
     * Friendly rows 0 and 1 roll for success and use socialEffects rows 1 and 2. Rows 2 and 3 rate
     * topics 6 and 7 with row 4. The sound follows the roll for all four rows.
     */
    private void handleFriendly() {
        boolean success = rollSuccess(activeSlot, true);
        switch (menuChoice) {
            case 0: {
                clearThoughtSlot(314);
                int outcome = success ? 0 : 1;
                changeRelationship(activeSlot, socialEffects[1][outcome] << 8);
                bubbleKind = outcome;
                thoughtImage = null;
                break;
            }
            case 1: {
                clearThoughtSlot(315);
                int outcome = success ? 0 : 1;
                changeRelationship(activeSlot, socialEffects[2][outcome] << 8);
                bubbleKind = outcome;
                thoughtImage = null;
                break;
            }
            case 2: {
                clearThoughtSlot(311);
                rateInteraction(menuChoice == 2 ? 6 : 7, 4);
                break;
            }
            case 3: {
                clearThoughtSlot(310);
                rateInteraction(menuChoice == 2 ? 6 : 7, 4);
                break;
            }
            default:
                return;
        }
        playReactionSound(28, 20, 27, 19, success);
        thoughtExpire = nowTime + Timing.thoughtDuration;
        changeStat(4, 1024);
        if (state != 13 && !checkSocialGoals()) {
            // Below 45 points the friendly submenu is disabled at the root, so the root menu
            // returns.
            if (relationValues[activeSlot] < 11520) {
                openSocialMenu(false);
                return;
            }
            openFriendlyMenu(false);
        }
    }

    /**
     * Uses are counted per topic and member each day. The first three uses change the relationship
     * by socialEffects[row][0] when the member likes the topic and [row][1] otherwise. Later uses
     * give the neutral bubble with no change. Returns whether the topic is liked.
     */
    private boolean rateInteraction(int topic, int row) {
        boolean liked = false;
        if (relationGrid[topic][activeSlot] < 3) {
            relationGrid[topic][activeSlot]++;
            // Example: likedTopics[1] with bit 2 set means topic 2 with member 1 uses delta index
            // 0 and the plus bubble.
            int outcome = (liked = (likedTopics[activeSlot] & 1 << topic) != 0) ? 0 : 1;
            changeRelationship(activeSlot, socialEffects[row][outcome] << 8);
            bubbleKind = outcome;
        } else {
            bubbleKind = 2;
        }
        thoughtImage = null;
        return liked;
    }

    /**
     * Romance rows use socialEffects rows 5, 7, 6 and 10, each with the success or failure column.
     */
    private void handleRomance() {
        boolean success;
        int outcome = (success = rollSuccess(activeSlot, true)) ? 0 : 1;
        switch (menuChoice) {
            case 0:
                clearThoughtSlot(313);
                changeRelationship(activeSlot, socialEffects[5][outcome] << 8);
                break;
            case 1:
                clearThoughtSlot(315);
                changeRelationship(activeSlot, socialEffects[7][outcome] << 8);
                break;
            case 2:
                clearThoughtSlot(314);
                changeRelationship(activeSlot, socialEffects[6][outcome] << 8);
                break;
            case 3:
                changeRelationship(activeSlot, socialEffects[10][outcome] << 8);
                break;
            default:
                return;
        }
        playReactionSound(30, 22, 29, 21, success);
        bubbleKind = outcome;
        thoughtExpire = nowTime + Timing.thoughtDuration;
        thoughtImage = null;
        // A successful row 3 shows announcement 320, moves the clock forward 3 hours, raises flag
        // 1 so the skipped hours are checked, and shifts six needs.
        if (success && menuChoice == 3) {
            showAnnouncement(activeSlot, 320);
            // The hour may pass 23 here; advanceTime carries it into the next day on the next
            // minute.
            hour += 3;
            flags |= 1;
            changeStat(0, -768);
            changeStat(1, -768);
            changeStat(2, -512);
            changeStat(3, -512);
            changeStat(4, 768);
            changeStat(5, 768);
        }
        changeStat(4, 1024);
        if (state != 13 && !checkSocialGoals()) {
            // Below 70 points the romance submenu is disabled at the root, so the root menu
            // returns.
            if (relationValues[activeSlot] < 17920) {
                openSocialMenu(false);
                return;
            }
            openRomanceMenu(false);
        }
    }

    /**
     * Relationship rows: 0 ask to become roommates (rolled), 1 end the roommate arrangement, 2 ask
     * to become partners (rolled; grants 750 funds), 3 end the partnership for 800 funds.
     */
    private void handleRelationship() {
        String s = "";
        boolean success = rollSuccess(activeSlot, true);
        int outcome = -1;
        switch (menuChoice) {
            case 0:
                outcome = success ? 0 : 1;
                changeRelationship(activeSlot, socialEffects[8][outcome] << 8);
                if (success) {
                    s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(323), HudScreen.instance.getString(239 + activeSlot)});
                    break;
                }
                s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(322), HudScreen.instance.getString(239 + activeSlot)});
                break;
            case 1:
                outcome = 1;
                changeRelationship(activeSlot, socialEffects[9][1] << 8);
                roommateSlot = -1;
                success = false;
                break;
            case 2:
                outcome = success ? 0 : 1;
                changeRelationship(activeSlot, socialEffects[11][outcome] << 8);
                if (success) {
                    partnerSlot = activeSlot;
                    adjustFunds(750, true, false);
                    showAnnouncement(activeSlot, 319);
                    clearThoughtSlot(309);
                    break;
                }
                s = MediaUtils.formatString(new String[]{HudScreen.instance.getString(322), HudScreen.instance.getString(239 + activeSlot)});
                break;
            case 3:
                // Ending the partnership requires 800 funds. Without them string 18 is shown and
                // nothing changes.
                if (adjustFunds(-800, true, false)) {
                    outcome = 1;
                    changeRelationship(activeSlot, socialEffects[12][1] << 8);
                    partnerSlot = -1;
                    roommateSlot = -1;
                    showAnnouncement(activeSlot, 321);
                    clearThoughtSlot(316);
                } else {
                    s = HudScreen.instance.getString(18);
                }
                success = false;
                break;
            default:
                return;
        }
        // Bubble and stat 4 change only for rows that had an outcome. A row-3 attempt without
        // funds leaves outcome at -1.
        if (outcome >= 0) {
            bubbleKind = outcome;
            thoughtExpire = nowTime + Timing.thoughtDuration;
            thoughtImage = null;
            changeStat(4, 1024);
        }
        // Roommate status is granted only when row 0 succeeds and neither a goal nor an
        // announcement took over the screen.
        if (state != 13 && !checkSocialGoals()) {
            if (success) {
                roommateSlot = activeSlot;
                playSoundIfEnabled(7, 1);
            } else {
                playSoundIfEnabled(6, 1);
            }
            // Any result text is shown as a page with menuAction 6, so the next confirm reopens
            // the root menu.
            if (!s.equals("")) {
                menuAction = 6;
                MessageDialog.showMessage(s, 1);
                setNavButtons(false, true);
                return;
            }
            openSocialMenu(false);
        }
    }

    /**
     * Parameters in order: the default sound, used on failure; the failure sound for the alternate
     * set; the success sound; and the success sound for the alternate set.
     */
    private void playReactionSound(int failSound, int failAltSound, int successSound, int successAltSound, boolean success) {
        // members 0, 2 and 5 use the alternate sound set
        boolean useAlt = activeSlot == 0 || activeSlot == 2 || activeSlot == 5;
        int sound = failSound;
        if (success) {
            if (useAlt) {
                sound = successAltSound;
            } else {
                sound = successSound;
            }
        } else if (useAlt) {
            sound = failAltSound;
        }
        playSoundIfEnabled(sound, 1);
    }

    /**
     * Checks the social goals after each interaction. Levels 1 and 2 are met by talking with
     * member 0. Levels 3, 5, 7, 9 and 13 tie to jobs 0..4, offered and then granted by the member
     * in the job's column 4. Returns true when it ended the social screen.
     */
    private boolean checkSocialGoals() {
        boolean done = false;
        int job = -1;
        switch (houseLevel) {
            case 1:
                // Level 1 needs at least 1 point with member 0; level 2 needs scripted step 11 and
                // 15 points.
                if (activeSlot == 0 && relationValues[0] >= 256) {
                    saveFlags |= 0x4000;
                    done = true;
                }
                break;
            case 2:
                if (activeSlot == 0 && eventStep == 11 && relationValues[0] >= 3840) {
                    saveFlags |= 0x4000;
                    done = true;
                }
                break;
            case 3:
                job = 0;
                break;
            case 5:
                job = 1;
                break;
            case 7:
                job = 2;
                break;
            case 9:
                job = 3;
                break;
            case 13:
                job = 4;
                break;
            default:
                break;
        }
        // An open offer from an earlier level is followed even on levels that have no job of their
        // own.
        if (job >= 0 || jobOffer != -1) {
            int nameId = 201 + job;
            int offer = job;
            // When the open offer differs from this level's job, the offer is the one checked and
            // named.
            if (job != jobOffer && jobOffer >= 0) {
                nameId = 201 + jobOffer;
                offer = jobOffer;
            }
            // Only the job's member can offer it, and only at 15 points or more. With no offer yet
            // this makes the offer; otherwise it hires if every skill level reaches columns 5..9
            // and the good-relation count reaches column 3.
            if (activeSlot == jobTable[offer][4] && relationValues[jobTable[offer][4]] >= 3840) {
                if (jobOffer == -1) {
                    endSocial();
                    String s = HudScreen.instance.getString(36);
                    String s1 = HudScreen.instance.getString(nameId);
                    MessageDialog.showMessage(MediaUtils.formatString(new String[]{s, s1}), 1);
                    jobOffer = offer;
                    return true;
                }
                boolean qualified = true;
                for (int i5 = 0; i5 < 5; i5++) {
                    if (stats[i5 + 6] >> 12 < jobTable[offer][i5 + 5]) {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && countGoodRelations() < jobTable[offer][3]) {
                    qualified = false;
                }
                if (qualified) {
                    endSocial();
                    // Taking the job that belongs to the current level meets the goal. Hiring also
                    // clears the missed-shift warning.
                    if (job == jobOffer) {
                        saveFlags |= 0x4000;
                    }
                    currentJob = offer;
                    jobOffer = -1;
                    String s = HudScreen.instance.getString(37);
                    String s1 = HudScreen.instance.getString(nameId);
                    MessageDialog.showMessage(MediaUtils.formatString(new String[]{s, s1}), 1);
                    saveFlags &= ~0x40;
                    return true;
                }
            }
        }
        if (done) {
            endSocial();
        }
        return done;
    }

    /**
     * Opens the root social menu with the partner in activeSlot. enter also switches to state 12
     * and saves both sims' facing for endSocial. Nothing opens when checkNeeds(true) fails, though
     * low stat 4 alone does not block it.
     */
    public final void openSocialMenu(boolean enter) {
        if (checkNeeds(true)) {
            selected = members[activeSlot];
            ((Sim) selected).cancelQueue();
            showSocialHeader(activeSlot, enter);
            if (enter) {
                setState(12);
                savedSimDirection = sim.direction;
                savedTargetDirection = selected.direction;
            }
            menuAction = 0;
            menuCount = 6;
            Vector vector = new Vector();
            Vector disabled = new Vector();
            vector.addElement(HudScreen.instance.getString(228));
            vector.addElement(HudScreen.instance.getString(229));
            vector.addElement(HudScreen.instance.getString(230));
            vector.addElement(HudScreen.instance.getString(231));
            short value;
            // Submenus unlock by points: activity at 15, friendly at 45, romance at 70.
            if ((value = relationValues[activeSlot]) < 3840) {
                disabled.addElement(new Integer(1));
            }
            if (value < 11520) {
                disabled.addElement(new Integer(2));
            }
            if (value < 17920) {
                disabled.addElement(new Integer(3));
            }
            // Points 0..100, compared with the commitmentLevels thresholds.
            int level = value >> 8;
            boolean canRelate = false;
            // The relationship row is offered when any of its four options in openRelationshipMenu
            // would be enabled.
            if (roommateSlot == -1 && commitmentLevels[activeSlot][0] <= level) {
                canRelate = true;
            }
            if (roommateSlot == activeSlot && partnerSlot != activeSlot) {
                canRelate = true;
            }
            if (partnerSlot == -1 && commitmentLevels[activeSlot][1] <= level) {
                canRelate = true;
            }
            if (partnerSlot == activeSlot) {
                canRelate = true;
            }
            vector.addElement(HudScreen.instance.getString(232));
            if (!canRelate) {
                disabled.addElement(new Integer(4));
            }
            // Row 5 ends the talk and sends the member home; it is disabled for the partner.
            vector.addElement(HudScreen.instance.getString(85));
            if (partnerSlot == activeSlot) {
                disabled.addElement(new Integer(5));
            }
            MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
            // The two sims face each other with directions 0 and 3 while talking.
            sim.setDirection(0);
            sim.playAnimation(7, true, 0);
            selected.setDirection(3);
            selected.playAnimation(7, true, 0);
        }
    }

    /**
     * On entry, puts both names at the top; it then refreshes the background, the points and the
     * soft keys.
     */
    private void showSocialHeader(int member, boolean enter) {
        if (enter) {
            clearMenus();
            String s = HudScreen.instance.getString(firstNameId);
            widgets[0] = new MessageDialog(s, false, Layout.socialLeftX, Layout.socialLabelY, 16510213, Graphics.TOP | Graphics.LEFT);
            String s1 = HudScreen.instance.getString(239 + member);
            widgets[1] = new MessageDialog(s1, false, Layout.socialRightX, Layout.socialLabelY, 16510213, Graphics.TOP | Graphics.RIGHT);
        }
        updateSocialBackground(member, enter);
        showRelationValue();
        setNavButtons(true, true);
    }

    /**
     * Picks the background by relation: partner, then love (70+ points), friends (45+), or
     * default. Icons are rebuilt when refresh is set or the image changed.
     */
    private void updateSocialBackground(int member, boolean refresh) {
        Image previous = SimsApp.logoImage;
        if (member == partnerSlot) {
            SimsApp.logoImage = MediaUtils.loadImage("in_game_menus/Soc_Marraige", true);
        } else if (relationValues[member] >= 17920) {
            SimsApp.logoImage = MediaUtils.loadImage("in_game_menus/Soc_Love", true);
        } else if (relationValues[member] >= 11520) {
            SimsApp.logoImage = MediaUtils.loadImage("in_game_menus/Soc_Friend", true);
        } else {
            SimsApp.logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
        }
        if (refresh || SimsApp.logoImage != previous) {
            updateRelationIcons(member, Layout.socialIconX, Layout.socialIconY);
        }
        System.gc();
    }

    /**
     * Talk submenu, strings 233..238. With reset false the highlighted row is kept, so repeated
     * picks stay on the same topic.
     */
    private void openTalkMenu(boolean reset) {
        updateSocialBackground(activeSlot, false);
        showRelationValue();
        menuAction = 1;
        menuCount = 6;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < menuCount; i1++) {
            vector.addElement(HudScreen.instance.getString(233 + i1));
        }
        int initial = 0;
        if (!reset) {
            initial = MessageDialog.current.selectedIndex;
        }
        MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.HCENTER, initial, true, true), -1);
    }

    /**
     * Activity submenu, strings 335..340. The highlighted row is kept as in openTalkMenu.
     */
    private void openActivityMenu(boolean reset) {
        updateSocialBackground(activeSlot, false);
        showRelationValue();
        menuAction = 2;
        menuCount = 6;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < menuCount; i1++) {
            vector.addElement(HudScreen.instance.getString(335 + i1));
        }
        int initial = 0;
        if (!reset) {
            initial = MessageDialog.current.selectedIndex;
        }
        MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.HCENTER, initial, true, true), -1);
    }

    /**
     * Friendly submenu, strings 245..248.
     */
    private void openFriendlyMenu(boolean reset) {
        updateSocialBackground(activeSlot, false);
        showRelationValue();
        menuAction = 3;
        menuCount = 4;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < menuCount; i1++) {
            vector.addElement(HudScreen.instance.getString(245 + i1));
        }
        int initial = 0;
        if (!reset) {
            initial = MessageDialog.current.selectedIndex;
        }
        MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.HCENTER, initial, true, true), -1);
    }

    /**
     * Romance submenu, strings 249..252. Unlike talk and friendly it does not refresh the
     * background before showing.
     */
    private void openRomanceMenu(boolean reset) {
        showRelationValue();
        menuAction = 4;
        menuCount = 4;
        Vector vector = new Vector();
        for (int i1 = 0; i1 < menuCount; i1++) {
            vector.addElement(HudScreen.instance.getString(249 + i1));
        }
        int initial = 0;
        if (!reset) {
            initial = MessageDialog.current.selectedIndex;
        }
        MessageDialog.show(new MessageDialog(vector, 0, Graphics.TOP | Graphics.HCENTER, initial, true, true), -1);
    }

    /**
     * Relationship submenu, strings 253..256, with points level from relationValues >> 8.
     */
    private void openRelationshipMenu() {
        showRelationValue();
        menuAction = 5;
        menuCount = 4;
        Vector vector = new Vector();
        Vector disabled = new Vector();
        int level = relationValues[activeSlot] >> 8;
        for (int i2 = 0; i2 < menuCount; i2++) {
            vector.addElement(HudScreen.instance.getString(253 + i2));
        }
        // Row 0 needs no roommate and enough points for commitmentLevels column 0.
        if (roommateSlot != -1 || commitmentLevels[activeSlot][0] > level) {
            disabled.addElement(new Integer(0));
        }
        // Row 1 applies only to the current roommate, and only if that member is not also the
        // partner.
        if (roommateSlot != activeSlot || partnerSlot == activeSlot) {
            disabled.addElement(new Integer(1));
        }
        // Row 2 needs no partner and enough points for column 1.
        if (partnerSlot != -1 || commitmentLevels[activeSlot][1] > level) {
            disabled.addElement(new Integer(2));
        }
        // Row 3 applies only to the partner.
        if (partnerSlot != activeSlot) {
            disabled.addElement(new Integer(3));
        }
        MessageDialog.show(new MessageDialog(vector, disabled, 0, Graphics.TOP | Graphics.HCENTER, 0, true, true), -1);
    }

    /**
     * Shows the partner's points out of 100 in widgets[2], for example 12800 as "50/100".
     */
    private void showRelationValue() {
        widgets[2] = null;
        String s = new StringBuffer().append("").append(String.valueOf(relationValues[activeSlot] >> 8)).append("/")
                .append(String.valueOf(100)).toString();
        widgets[2] = new MessageDialog(s, false, Layout.socialValueX, Layout.socialLabelY, 16510213, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shift alarm and missed-shift tracking, run only at normal clock speed. It returns true when
     * it showed a message.
     */
    private boolean checkWorkTime() {
        boolean shown = false;
        if (currentJob != -1 && (flags & 0x4000000) == 0) {
            if ((flags & 0x1000) == 0) {
                // Weekdays only (day below 5). In the hour before the start, for example
                // 8:00..8:59 for a 9:00 start, the shift is marked due and an alarm plays.
                if (hour >= jobTable[currentJob][1] - 1 && hour < jobTable[currentJob][1] && day < 5) {
                    flags |= 0x1000;
                    menuAction = -1;
                    playSoundIfEnabled(32, 2);
                    shown = true;
                    MessageDialog.showMessage(HudScreen.instance.getString(13), 1);
                } else if (day < 5 && (flags & 1) != 0 && hour >= jobTable[currentJob][1] - 1 && hour < jobTable[currentJob][1] - 1 + 3) {
                    // After a time jump (flag 1) the due window stretches to three hours from
                    // start minus 1, and it is set without an alarm.
                    flags |= 0x1000;
                }
                // lastDay follows the current day until a shift is due, so a missed shift can be
                // detected from the day changing.
                lastDay = day;
            } else if ((flags & 0x1000) != 0 && (day > lastDay || hour >= jobTable[currentJob][1] && minute > 0)) {
                // Missed shift: a new day has begun, or the start hour has passed with minutes
                // above 0. The first miss sets warning 0x40. The second loses the job, which
                // becomes the open offer again.
                flags &= ~0x1000;
                String s;
                if ((saveFlags & 0x40) != 0) {
                    saveFlags &= ~0x40;
                    s = HudScreen.instance.getString(12);
                    jobOffer = currentJob;
                    currentJob = -1;
                } else {
                    saveFlags |= 0x40;
                    s = HudScreen.instance.getString(11);
                }
                MessageDialog.showMessage(s, 1);
                flags |= 0x10000;
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Advances the pulse frame every 30 ms while 0x10000 is set, using wall time rather than
     * frameDelta.
     */
    private void updatePulse() {
        if ((flags & 0x10000) != 0) {
            long currentTimeMillis = System.currentTimeMillis();
            if (pulseTime < currentTimeMillis) {
                pulseTime = currentTimeMillis + 30L;
                pulseFrame++;
                if (pulseFrame >= 3) {
                    pulseFrame = 0;
                }
            }
            return;
        }
        pulseFrame = 0;
    }

    /**
     * Raises houseLevel only when advance is set; the goal message 217 is posted either way.
     */
    private void advanceGoal(boolean advance) {
        if (advance) {
            houseLevel++;
        }
        MessageDialog.showMessage(HudScreen.instance.getString(217), 1);
    }

    /**
     * Empties every widget slot, including the clock and soft keys, so the caller rebuilds
     * whatever it needs.
     */
    private void clearMenus() {
        for (int i1 = 0; i1 < 19; i1++) {
            widgets[i1] = null;
        }
    }

    /**
     * Runs once per game minute, after updateClock sets 0x10. Needs fall by fixed amounts divided
     * by 2 in fast mode or by 4 on shift, using integer division. Returns true when a crisis
     * started.
     */
    private boolean updateNeeds() {
        if ((flags & 0x10) != 0) {
            int divisor = 1;
            if ((flags & 0x40) != 0) {
                divisor = 2;
            } else if ((flags & 0x4000000) != 0) {
                divisor = 4;
            }
            // Examples: stats[0] loses 12 per minute normally, 6 with 0x40 and 3 on shift. Stat 4
            // loses 10, 5 or 2. A full 5120 stats[0] lasts about 427 minutes at the normal rate.
            changeStat(0, -12 / divisor);
            changeStat(3, -10 / divisor);
            changeStat(2, -12 / divisor);
            changeStat(5, -10 / divisor);
            changeStat(4, -10 / divisor);
            // Stat 1 does not drop while 0x40 is set.
            if ((flags & 0x40) == 0) {
                changeStat(1, -6 / divisor);
            }
            flags &= ~0x10;
            cycleCount--;
            // Crisis checks run only outside an existing crisis or action.
            if ((flags & 0x8000000) == 0 && (flags & 0x2000000) == 0) {
                return checkNeedsTrigger();
            }
        }
        return false;
    }

    /**
     * Every 16 minutes, picks at most one crisis in priority order: the hazard, then stats 0, 2,
     * 3, 5 and 4 at zero, then a stat 1 episode or a warning for the first need under 1024. A
     * crisis sets 0x8000000 and plays a sound, animation, message and icon.
     */
    private boolean checkNeedsTrigger() {
        if (cycleCount < 0) {
            int animation = -1;
            int animationArg = -1;
            int message = -1;
            int sound = -1;
            int stat = -1;
            cycleCount = 15;
            // Hazard active (saveFlags 0x10): each check counts a cycle, and the tenth requests a
            // restart with message 115.
            if ((saveFlags & 0x10) != 0) {
                fireCycles++;
                phase = 6;
                cooldown = 1000;
                if (fireCycles >= 10) {
                    animation = 9;
                    message = 115;
                    sound = 6;
                    flags |= 0x80;
                } else {
                    animation = 3;
                    message = 102;
                    sound = 11;
                }
            } else if (stats[0] <= 0) {
                // Empty stats[0] behaves the same way with its own counter; changeStat resets that
                // counter on any gain to stats[0].
                starvingCycles++;
                phase = 6;
                cooldown = 1000;
                if (starvingCycles >= 10) {
                    animation = 9;
                    message = 114;
                    sound = 6;
                    flags |= 0x80;
                } else {
                    animation = 3;
                    message = 101;
                    sound = 11;
                }
                stat = 0;
            } else if (stats[2] <= 0) {
                // Phase 8 recovers in checkActionTimeout by trading stats[3] into stats[2].
                phase = 8;
                animation = 0;
                animationArg = 1;
                message = 104;
                sound = 11;
                stat = 2;
            } else if (stats[3] <= 0) {
                // Phases 9, 10 and 11 end after their zero cooldown expires.
                phase = 9;
                cooldown = 0;
                animation = 3;
                message = 105;
                sound = 11;
                stat = 3;
            } else if (stats[5] <= 0) {
                phase = 11;
                cooldown = 0;
                animation = 3;
                message = 107;
                sound = 11;
                stat = 5;
            } else if (stats[4] <= 0) {
                phase = 10;
                cooldown = 0;
                animation = 3;
                message = 106;
                sound = 11;
                stat = 4;
            } else if (stats[1] > 0) {
                // With stat 1 above 0 and no need empty, the first need under 1024 gives a warning
                // phase equal to its index (0..5) and message 108 plus index, with no icon. If
                // none is low, phase stays 12 and nothing happens.
                for (int i6 = 0; i6 < 6; i6++) {
                    if (stats[i6] < 1024) {
                        phase = i6;
                        cooldown = 0;
                        animation = 3;
                        message = 108 + i6;
                        sound = 11;
                        break;
                    }
                }
            } else {
                // Stat 1 empty: phase 7 with 0x40 set, so the clock runs fast until
                // checkActionTimeout wakes the sim.
                phase = 7;
                cooldown = 1000;
                animation = 9;
                message = 103;
                sound = 11;
                stat = 1;
                flags |= 0x40;
            }
            // phase is below 12 only if a branch above chose a crisis.
            if (phase < 12) {
                flags |= 0x8000000;
                if (sound != -1) {
                    playSoundIfEnabled(sound, 1);
                }
                if (animation != -1) {
                    sim.cancelQueue();
                    sim.playAnimation(animation, true, animationArg);
                }
                if (message != -1) {
                    MessageDialog.showMessage(HudScreen.instance.getString(message), 1);
                }
                if (stat != -1) {
                    sim.showMinusIcon(iconFrame(stat));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Ends need episodes (phase 6 and up). Each call may change stats; when the exit condition
     * holds, the crisis flag clears and a closing animation plays.
     */
    private void checkActionTimeout() {
        boolean recovered = false;
        int animation = 6;
        if (phase == 8) {
            // Per frame, stats[2] gains 128 and stats[3] loses 128. The episode ends once stats[3]
            // is empty and stats[2] is full.
            changeStat(2, 128);
            changeStat(3, -128);
            if (stats[3] <= 0 && stats[2] >= 5120) {
                recovered = true;
                animation = 1;
            }
        } else if (phase == 7) {
            // Stat 1 recovers 4 per frame. After the 1000 ms cooldown, a stat 1 above 2560 or a
            // select key ends the episode and the fast clock.
            changeStat(1, 4);
            if (cooldown < 0 && (stats[1] > 2560 || HudScreen.instance.isKeyHeld(256) || HudScreen.instance.isKeyHeld(512))) {
                recovered = true;
                animation = 10;
                flags &= ~0x40;
            }
        } else if (cooldown < 0) {
            // Other episodes end when their cooldown expires.
            recovered = true;
        }
        if (recovered) {
            flags &= 0xf7ffffff;
            phase = 12;
            sim.playAnimation(animation, true, -1);
        }
    }

    /**
     * Applies the current option's stat changes. They apply in whole seconds once tickTimer passes
     * 1000 ms, or every frame once the option's delay has expired. The option counts as effective
     * when the delay expired or its first stat hit its cap. Icons and sound are shown only for
     * effective updates.
     */
    private boolean applyActionEffects(boolean applySkills, boolean applyNeeds) {
        boolean effective = false;
        boolean apply = false;
        short stat = -1;
        tickTimer = (int) (tickTimer + frameDelta);
        decayTimer = (int) (decayTimer - frameDelta);
        int row = actionId - 7;
        // A nonzero delay in element 0 makes the option effective after decayTimer, loaded by
        // startEffectTimer, runs out.
        if (actionEffects[row][selectedIndex][0] != 0 && decayTimer < 0) {
            effective = true;
            apply = true;
        } else if (tickTimer > 1000) {
            apply = true;
        }
        if (apply) {
            // Effects scale with whole seconds: tickTimer 2300 gives 2 seconds, and the remainder
            // is dropped by resetting to 0.
            int seconds = tickTimer / 1000;
            tickTimer = 0;
            short amount = 0;
            for (int i4 = 0; i4 < actionMenus[row][2 + selectedIndex]; i4++) {
                short effectStat;
                // Needs (index below 6) apply only with applyNeeds, skills only with applySkills;
                // runActorState passes true for both.
                if ((effectStat = actionEffects[row][selectedIndex][1 + i4 * 2]) < 6 && applyNeeds || effectStat >= 6 && applySkills) {
                    short effectAmount = actionEffects[row][selectedIndex][2 + i4 * 2];
                    boolean maxed = changeStat(effectStat, effectAmount * seconds);
                    // A capped first stat marks the option as done, so the loop step ends.
                    if (i4 == 0 && maxed) {
                        effective = true;
                    }
                    // The first need pair sets the icon, and a later skill pair takes over, so
                    // skills win over needs.
                    if (effective) {
                        if (effectStat < 6 && stat == -1) {
                            stat = effectStat;
                            amount = effectAmount;
                        } else if (stat < 6 && effectStat >= 6) {
                            stat = effectStat;
                            amount = effectAmount;
                        }
                    }
                }
            }
            if (effective && stat >= 0) {
                if (stat < 6) {
                    if (amount > 0) {
                        sim.showPlusIcon(iconFrame(stat));
                    } else if (amount < 0) {
                        sim.showMinusIcon(iconFrame(stat));
                    }
                    // Need sounds use the stat index as the sound id.
                    playSoundIfEnabled(0 + stat, 1);
                } else {
                    sim.showThoughtIcon(iconFrame(stat));
                }
            }
        }
        return effective;
    }

    /**
     * Returns whether funds + amount stays at 0 or above. The change is applied only when
     * affordable and apply is set, and it starts the funds blink.
     */
    private boolean adjustFunds(int amount, boolean apply, boolean warn) {
        boolean affordable = funds + amount >= 0;
        if (amount != 0) {
            if (affordable && apply) {
                funds += amount;
                blinkTimer = Layout.fundsBlinkFrames;
            }
            // The first unaffordable charge with warn adds a one-time bonus of 200 and shows
            // string 17 instead of 18. The charge itself is not retried.
            if (warn && !affordable) {
                String s = HudScreen.instance.getString(18);
                if ((saveFlags & 0x100) == 0) {
                    saveFlags |= 0x100;
                    adjustFunds(200, true, false);
                    s = HudScreen.instance.getString(17);
                }
                MessageDialog.showMessage(s, 1);
            }
        }
        return affordable;
    }

    /**
     * Adds delta and clamps to 0..25600. During social play, crossing 70 points shows announcement
     * 318, and crossing 45 shows 317 and clears want 308. Example: 11400 + 256 = 11656 crosses
     * 11520 and shows 317.
     */
    private void changeRelationship(int member, int delta) {
        short old = relationValues[member];
        relationValues[member] += delta;
        relationValues[member] = (short) Math.max(0, relationValues[member]);
        relationValues[member] = (short) Math.min(25600, relationValues[member]);
        if (state == 12) {
            // The love threshold returns early, so one change crossing both thresholds shows only
            // 318.
            if (old < 17920 && relationValues[member] >= 17920) {
                showAnnouncement(member, 318);
                return;
            }
            if (old < 11520 && relationValues[member] >= 11520) {
                showAnnouncement(member, 317);
                clearThoughtSlot(308);
            }
        }
    }

    /**
     * Changes a need or a skill and returns true when it hit a cap or completed a skill level.
     * Needs clamp to 0..5120. Skills gain delta >> level, and 320 progress completes a level.
     */
    public final boolean changeStat(int index, int delta) {
        // Any gain to stat 4 extends the current partner's stay to 200 s of play time from now.
        if (index == 4 && delta > 0) {
            memberExpire[activeSlot] = nowTime + 200000L;
        }
        boolean capped = false;
        if (index < 6) {
            stats[index] += delta;
            if (stats[index] < 0) {
                stats[index] = 0;
            }
            if (stats[index] > 5120) {
                stats[index] = 5120;
                capped = true;
            }
            // Any gain to stats[0] resets the starving counter, and at houseLevel 0 it meets the
            // first goal.
            if (index == 0 && delta > 0) {
                starvingCycles = 0;
                if (houseLevel == 0) {
                    saveFlags |= 0x4000;
                }
            }
        } else if (stats[index] < 20480) {
            // Gains shrink with level: 1024 adds 1024 at level 0 and 64 at level 4. The arithmetic
            // shift scales losses the same way.
            stats[index] += delta >> (stats[index] >> 12);
            if (stats[index] < 0) {
                stats[index] = 0;
            }
            // Progress of 320 or more completes a level and starts the next at 0. Example: level 1
            // with 300 progress gaining 128 adds 64, giving 364, which becomes 2<<12 = 8192.
            if ((stats[index] & 0xfff) >= 320) {
                stats[index] = (short) ((stats[index] >> 12) + 1 << 12);
                capped = true;
                MessageDialog.showMessage(HudScreen.instance.getString(8), 1);
                // Reaching 20480, level 5, plays a different sound from the other level-ups.
                if (stats[index] == 20480) {
                    playSoundIfEnabled(10, 1);
                } else {
                    playSoundIfEnabled(9, 1);
                }
                // Clears the want for this skill, 293 + index - 6.
                clearThoughtSlot(index - 6 + 293);
            } else {
                // Progress shown in tenths of a level: 160 of 320 gives 5. It is held at 9 so 10
                // never appears.
                progressStep = (byte) (10 * (stats[index] & 0xfff) / 320);
                if (progressStep >= 10) {
                    progressStep = 9;
                }
            }
            if (stats[index] > 20480) {
                stats[index] = 20480;
                capped = true;
            }
        }
        return capped;
    }

    /**
     * Icon frame for a stat. Needs use frames 0, 1, 2, 4, 5 and 6 and skills use 0..4, each in its
     * own icon set.
     */
    private int iconFrame(int stat) {
        switch (stat) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 0;
            case 7:
                return 1;
            case 8:
                return 2;
            case 9:
                return 3;
            case 10:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Passes only when every need is at least 1024 and the average of the six is at least 1024.
     * allowLowSocial exempts stat 4 from the per-need test but still counts it in the average.
     * Failure posts message 16.
     */
    private boolean checkNeeds(boolean allowLowSocial) {
        boolean ok = true;
        int total = 0;
        for (int i2 = 0; i2 < 6; i2++) {
            if (stats[i2] < 1024) {
                // Example: stat 4 at 0 and the others at 1024 with allowLowSocial gives 5120 / 6 =
                // 853, which is below 1024 and fails.
                if (i2 != 4 || !allowLowSocial) {
                    ok = false;
                    break;
                }
                total += stats[i2];
            } else {
                total += stats[i2];
            }
        }
        if (ok && total / 6 < 1024) {
            ok = false;
        }
        if (!ok) {
            MessageDialog.showMessage(HudScreen.instance.getString(16), 1);
        }
        return ok;
    }

    /**
     * Formats a skill as level with one or two decimals of progress, out of 320 per level. For
     * example, level 2 with 80 progress gives "2.25" or "2.2".
     */
    private String formatSkill(int index, int decimals) {
        int whole = stats[index] >> 12;
        int fraction = stats[index] & 0xfff;
        String s = "";
        String s1;
        if (decimals == 1) {
            int tenths;
            // The carry to the next level applies only when progress reaches 320; changeStat
            // normally levels up before that.
            if ((tenths = fraction * 10 / 320) >= 10) {
                whole++;
                tenths -= 10;
            }
            s1 = new StringBuffer().append(s).append(whole).append(".").append(tenths).toString();
        } else {
            int hundredths;
            if ((hundredths = fraction * 100 / 320) >= 100) {
                whole++;
                hundredths -= 100;
            }
            String s2 = new StringBuffer().append(s).append(whole).append(".").toString();
            if (hundredths < 10) {
                s1 = new StringBuffer().append(s2).append("0").append(hundredths).toString();
            } else {
                s1 = new StringBuffer().append(s2).append(hundredths).toString();
            }
        }
        return s1;
    }

    /**
     * Members at 45 points or more.
     */
    private int countGoodRelations() {
        int count = 0;
        for (int i2 = 0; i2 < 6; i2++) {
            if (relationValues[i2] >= 11520) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the oldest queue entry and returns its command, or -1 when the queue is empty. For
     * command 0 it also stores the member and slot to spawn.
     */
    private int popPendingAction() {
        int command = -1;
        if (!pendingActions.isEmpty()) {
            Enumeration enumeration = ((Vector) pendingActions.elementAt(0)).elements();
            pendingActions.removeElementAt(0);
            switch (command = ((Integer) enumeration.nextElement()).intValue()) {
                case 0:
                    pendingMember = ((Integer) enumeration.nextElement()).intValue();
                    pendingMemberSlot = ((Integer) enumeration.nextElement()).intValue();
                    break;
                default:
                    break;
            }
        }
        return command;
    }

    /**
     * Queues a spawn only for a member who holds no slot. memberState is set now, so menus treat
     * the member as busy before arrival.
     */
    private void queueAction(int member, int slot, short newState) {
        if (memberSlots[member] == 0) {
            memberState[member] = newState;
            Vector vector;
            (vector = new Vector()).addElement(new Integer(0));
            vector.addElement(new Integer(member));
            vector.addElement(new Integer(slot));
            pendingActions.addElement(vector);
        }
    }

    /**
     * Spawns a member at tile (18,7) if they are not on the lot, then sends them to the first free
     * slot at or after slot.
     */
    private void addMember(int member, int slot) {
        if (memberSlots[member] == 0) {
            // Member sims get ids 56..61 and name strings 239..244.
            Sim visitor = new Sim(member + 56, memberSprites[member], false, 239 + member);
            members[member] = visitor;
            // Clearing the presence bit marks the member as on the lot for isOnLot and
            // selectActor.
            absentBits &= ~(1L << visitor.id);
            // The first stay lasts 200 s of play time unless social gains extend it.
            memberExpire[member] = nowTime + 200000L;
            visitor.setTileX(18);
            visitor.setTileY(7);
            visitor.setDirection(3);
            visitor.setAnimation(18);
            visitor.setPose(7);
            IsoMap.instance.addObject(visitor);
            visitor.applyDrawOffset();
            // 55 is a placeholder so that assignMemberSlot, which needs a nonzero current slot,
            // accepts the first move.
            memberSlots[member] = 55;
            memberCount++;
        }
        int freeSlot = slot;
        // Searches upward from slot for a free one, wrapping from 54 back to 39. Example: a party
        // guest given 49 with 49 taken goes to 50.
        while (indexOfMember(freeSlot) != -1) {
            if (++freeSlot > 54) {
                freeSlot = 39;
            }
        }
        assignMemberSlot(member, freeSlot);
        memberState[member] = 0;
    }

    /**
     * Chance of success is 20 + 10 × rollScore percent: score -1 gives 10%, and score 8 always
     * succeeds.
     */
    private boolean rollSuccess(int member, boolean useMood) {
        if (Math.abs(MediaUtils.random.nextInt()) % 100 < 20 + 10 * rollScore(member, useMood)) {
            return true;
        }
        return false;
    }

    /**
     * Buckets the relationship points, optionally adjusted by mood (stats[3] >> 8 minus 20), into
     * a score from -1 to 8. Example: 50 points with stats[3] = 5120 gives 50 + 0 = 50, score 4, a
     * 60% chance.
     */
    private int rollScore(int member, boolean useMood) {
        int value = relationValues[member] >> 8;
        if (useMood) {
            int mood = stats[3] >> 8;
            mood -= 20;
            value += mood;
        }
        int score;
        if (value < -15) {
            score = -1;
        } else if (value < 0) {
            score = 0;
        } else if (value < 10) {
            score = 1;
        } else if (value < 20) {
            score = 2;
        } else if (value < 40) {
            score = 3;
        } else if (value < 60) {
            score = 4;
        } else if (value < 80) {
            score = 5;
        } else if (value < 90) {
            score = 6;
        } else if (value < 95) {
            score = 7;
        } else {
            score = 8;
        }
        return score;
    }

    /**
     * Returns the member holding slot, or -1.
     */
    private int indexOfMember(int slot) {
        for (int i2 = 0; i2 < memberSlots.length; i2++) {
            if (memberSlots[i2] == slot) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Moves a placed member to a free slot. The old slot bit is set free, the new one cleared, and
     * the walk plus slot command are queued. Returns false if the member has no slot or the target
     * is taken.
     */
    private boolean assignMemberSlot(int member, int slot) {
        if (memberSlots[member] != 0 && indexOfMember(slot) == -1) {
            absentBits |= 1L << memberSlots[member];
            memberSlots[member] = (short) slot;
            absentBits &= ~(1L << slot);
            Sim visitor;
            (visitor = members[member]).queueMove(slotPositions[slot - 39][0], slotPositions[slot - 39][1]);
            visitor.queueCommand(slotPositions[slot - 39][2]);
            return true;
        }
        return false;
    }

    /**
     * Walks a placed member back to the spawn tile, queues state 5 and marks them absent.
     * memberSlots and memberCount are left as they are.
     */
    private boolean sendMemberHome(int member) {
        if (memberSlots[member] != 0) {
            members[member].queueMove(18, 7);
            members[member].queueState(5);
            absentBits |= 1L << members[member].id;
            return true;
        }
        return false;
    }

    /**
     * Daily reset at 2:00, or at any minute from 2:00 to 4:59 after a time jump. It clears topic
     * counts, takes one point from every relationship, allows another party, may schedule a random
     * event, and sends every non-roommate home. Returns true when anyone was sent.
     */
    private boolean startNewDay() {
        boolean result = false;
        if (minute == 0 && hour == 2 || (flags & 1) != 0 && hour >= 2 && hour < 5) {
            for (int i1 = 0; i1 < relationGrid.length; i1++) {
                for (int i2 = 0; i2 < relationGrid[i1].length; i2++) {
                    relationGrid[i1][i2] = 0;
                }
            }
            for (int i1 = 0; i1 < 6; i1++) {
                changeRelationship(i1, -256);
            }
            saveFlags &= ~0x200;
            // From step 15 on, an event is rolled: under 20 of 100 is a gain; 20..34 is a loss,
            // but only with more than 100 funds. The event hour is 8..20.
            if (eventStep > 14) {
                boolean scheduled = false;
                int roll;
                if ((roll = Math.abs(MediaUtils.random.nextInt()) % 100) < 20) {
                    flags |= 0x400;
                    scheduled = true;
                } else if (funds > 100 && roll < 35) {
                    flags &= ~0x400;
                    scheduled = true;
                }
                if (scheduled) {
                    eventHour = 8 + Math.abs(MediaUtils.random.nextInt()) % 13;
                }
            }
            boolean sent = false;
            // The roommate stays overnight; everyone else present is sent home.
            for (int i1 = 0; i1 < 6; i1++) {
                if (i1 != roommateSlot) {
                    sent = sendMemberHome(i1) || sent;
                }
            }
            if (sent) {
                MessageDialog.showMessage(HudScreen.instance.getString(14), 1);
            }
            result = sent;
        }
        return result;
    }

    /**
     * Hourly checks: expired stays, the day's scheduled visit, and the roommate's work hours.
     * Returns true when a visit was announced.
     */
    private boolean checkHouseEvents() {
        boolean shown = false;
        for (int i1 = 0; i1 < 6; i1++) {
            if (memberExpire[i1] != 0L && memberExpire[i1] < nowTime && i1 != roommateSlot) {
                sendMemberHome(i1);
            }
        }
        byte visitor;
        // A scheduled visit needs minute 0 of its hour, a known member in slot 1..5 who is not on
        // the lot, room under the limit of 3, and no other visitor waiting.
        if (visitSchedule[day][1] == hour && minute == 0 && (visitor = visitSchedule[day][0]) > 0 && visitor < 6 && (knownMembers & 1 << visitor) != 0 && memberSlots[visitor] == 0
                && pendingActions.size() + memberCount < 3 && pendingVisitor == -1) {
            MessageDialog.showMessage(HudScreen.instance.getString(scheduleVisit(visitor)), 1);
            shown = true;
        }
        if (roommateSlot != -1) {
            // After the end of work hours the roommate is queued home to slot 39 while there is
            // room. queueAction ignores the request once the roommate holds a slot.
            if (hour >= memberWorkHours[roommateSlot][1] && pendingActions.size() + memberCount < 3) {
                queueAction(roommateSlot, 39, (short) 3);
            }
            // On weekdays at the start hour the roommate leaves.
            if (hour == memberWorkHours[roommateSlot][0] && minute == 0 && day != 5 && day != 6) {
                sendMemberHome(roommateSlot);
            }
        }
        return shown;
    }

    /**
     * Charges the price and marks the item bought. Upgrades (ids below 7) rebuild the lot one
     * level up, drop all members, meet the goal and unlock new items. Other items clear the
     * matching want. Returns false, changing nothing, when funds are short.
     */
    private boolean buyItem(int item) {
        boolean upgrade = item < 7;
        short cost;
        if (upgrade) {
            cost = upgradeCosts[item];
        } else {
            cost = itemCosts[item - 7];
        }
        boolean bought;
        if (bought = adjustFunds(-cost, true, false)) {
            // A clear bit means bought; isOnLot and the map read it.
            absentBits &= ~(1L << item);
            IsoMap.instance.refresh();
            // Items 10 and 18 start in stage 1 on the map.
            if (item == 10 || item == 18) {
                IsoMap.instance.getObjectById(item).setStage(1);
            }
            forSale.removeElement(new Integer(item));
            if (upgrade) {
                showLogo();
                setNavButtons(false, false);
                HudScreen.instance.repaint();
                // Members are removed because the lot they stood on is replaced.
                for (int i3 = 0; i3 < 6; i3++) {
                    if (members[i3] != null) {
                        releaseMember(i3);
                    }
                }
                // Matches loadHouse, which derives lotIndex from the cleared upgrade bits on load.
                lotIndex++;
                createLot();
                createSim();
                IsoMap.instance.addObject(sim);
                saveFlags |= 0x4000;
                switch (item) {
                    case 3:
                        forSale.addElement(new Integer(25));
                        break;
                    case 4:
                        forSale.addElement(new Integer(27));
                        forSale.addElement(new Integer(30));
                        break;
                    case 5:
                        forSale.addElement(new Integer(32));
                        forSale.addElement(new Integer(33));
                        break;
                    case 6:
                        forSale.addElement(new Integer(35));
                        break;
                    default:
                        break;
                }
                logoImage = MediaUtils.loadImage("in_game_menus/Soc_Default", true);
            } else {
                switch (item) {
                    case 8:
                        clearThoughtSlot(298);
                        break;
                    case 10:
                        clearThoughtSlot(299);
                        break;
                    case 18:
                        clearThoughtSlot(300);
                        break;
                    case 22:
                        clearThoughtSlot(301);
                        break;
                    case 25:
                        clearThoughtSlot(302);
                        break;
                    case 27:
                        clearThoughtSlot(303);
                        break;
                    case 30:
                        clearThoughtSlot(304);
                        break;
                    case 32:
                        clearThoughtSlot(305);
                        break;
                    case 33:
                        clearThoughtSlot(306);
                        break;
                    case 35:
                        clearThoughtSlot(307);
                        break;
                    default:
                        break;
                }
            }
        }
        return bought;
    }

    /**
     * Chance that rises with level and falls with skill 6: (level·4096 − stats[6]) × 409 / 4096
     * out of 4096, about 10% per level of gap. Example: level 3 with skill 0 gives 1227/4096,
     * about 30%. Level 1 with skill 0 gives about 10%.
     */
    private boolean rollRange(int level) {
        int max;
        if ((max = Math.max(0, (level << 12) - stats[6])) * 409 >> 12 > (MediaUtils.random.nextInt() & 0xfff)) {
            return true;
        }
        return false;
    }

    /**
     * Second object an action works with. Id 9 uses object 8 or 12 depending on which of saveFlags
     * 4 or 8 is set, 16 uses 17, and 25 uses 34; -1 means none.
     */
    private int linkedObjectFor(int id) {
        switch (id) {
            case 9:
                if ((saveFlags & 4) != 0) {
                    return 8;
                }
                if ((saveFlags & 8) != 0) {
                    return 12;
                }
                break;
            case 16:
                return 17;
            case 25:
                return 34;
            default:
                break;
        }
        return -1;
    }

    /**
     * Runs one step of the current action by actor id. Each case passes runActorState a cost,
     * facing, start, end and loop animations, an animation argument and a sound. Costs are charged
     * on arrival: for example, id 8 charges 15. Ids needing checkNeeds cancel on failure; 0x800000
     * then marks the action cancelled so the test is not repeated.
     */
    private void updateAction() {
        boolean finished = false;
        switch (actionId) {
            case 7:
                // Id 7 holds 0x8000 while running; undoActionEffect clears it.
                finished = runActorState(selected, -5, true, -1, -1, 6, 3, -1, -1, -1);
                flags |= 0x8000;
                break;
            case 8:
                finished = runActorState(selected, -15, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 9:
                finished = runActorState(linkedActor, 0, true, -1, -1, 6, 5, -1, -1, -1);
                // The selected object is attached once per action and detached again by
                // undoActionEffect.
                if ((flags & 0x100000) == 0) {
                    flags |= 0x100000;
                    selected.attach(IsoMap.instance);
                }
                break;
            case 10:
                finished = runActorState(selected, -1, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 12:
                finished = runActorState(selected, -10, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 14:
            case 37:
                finished = runActorState(selected, 0, false, 0, 1, -1, 0, -1, -1, -1);
                break;
            case 15:
                // checkNeeds runs each update until it fails once; the cancel then finishes
                // through subState 10.
                if ((flags & 0x800000) == 0 && !checkNeeds(false)) {
                    cancelAction();
                    flags |= 0x800000;
                    break;
                }
                finished = runActorState(selected, 0, true, -1, -1, 7, 0, -1, -1, -1);
                break;
            case 16:
                finished = runActorState(linkedActor, 0, false, 9, 10, -1, 0, -1, -1, -1);
                // On reaching subState 9 the sim's animation is set one frame back, once.
                // undoActionEffect moves it forward again when the action ends.
                if (subState == 9 && (flags & 0x400000) == 0) {
                    sim.setAnimation(sim.frame - 1);
                    flags |= 0x400000;
                }
                break;
            case 17:
                finished = runActorState(selected, 0, false, 9, 10, -1, 0, -1, -1, -1);
                if (subState == 9 && (flags & 0x200000) == 0) {
                    sim.setAnimation(sim.frame - 1);
                    flags |= 0x200000;
                }
                // While the loop step runs (subState 1) the clock is fast (0x40), which also
                // halves need loss and stops stat 1 from falling.
                if (subState == 1) {
                    flags |= 0x40;
                } else {
                    flags &= ~0x40;
                }
                // With the alarm set (saveFlags 2, from action 18), at minute 0 the action is
                // cancelled with sound 31 and the alarm cleared. That happens at 10:00 without a
                // job, or one hour before the shift start with one.
                if ((saveFlags & 2) != 0 && minute == 0) {
                    boolean wake = false;
                    if (currentJob == -1) {
                        if (hour == 10) {
                            wake = true;
                        }
                    } else if (hour == jobTable[currentJob][1] - 1) {
                        wake = true;
                    }
                    if (wake) {
                        // With the countdown cleared, the end step waits for the sim to stop
                        // walking rather than for a timer.
                        targetTimer = -1;
                        saveFlags &= ~2;
                        playSoundIfEnabled(31, 5);
                        cancelAction();
                    }
                }
                break;
            case 18:
                finished = runActorState(selected, 0, true, -1, -1, 2, 0, -1, -1, 39);
                break;
            case 19:
                finished = runActorState(selected, 0, false, 0, 1, -1, 1, -1, -1, -1);
                break;
            case 20:
                finished = runActorState(selected, 0, true, -1, -1, 2, 0, -1, -1, -1);
                break;
            case 21:
                finished = runActorState(selected, 0, true, -1, -1, 6, 2, -1, -1, -1);
                break;
            case 22:
            case 35:
                finished = runActorState(selected, 0, true, -1, -1, 6, 2, -1, -1, -1);
                break;
            case 23:
                if (selectedIndex == 0) {
                    finished = runActorState(selected, 0, true, -1, -1, 2, 0, -1, -1, 39);
                    break;
                }
                finished = runActorState(selected, 0, false, -1, -1, 4, 0, -1, -1, -1);
                break;
            case 24:
                if (selectedIndex == 0) {
                    finished = runActorState(selected, 0, false, 0, 1, -1, 0, -1, -1, -1);
                    break;
                }
                finished = runActorState(selected, 0, false, 9, 10, -1, 0, -1, -1, -1);
                if (subState == 1) {
                    flags |= 0x40;
                    break;
                }
                flags &= ~0x40;
                break;
            case 25:
                finished = runActorState(linkedActor, 0, false, 0, 1, -1, 0, -1, -1, -1);
                break;
            case 26:
                if (selectedIndex == 0) {
                    if ((flags & 0x800000) == 0 && !checkNeeds(false)) {
                        cancelAction();
                        flags |= 0x800000;
                        break;
                    }
                    finished = runActorState(selected, 0, true, 2, 2, 6, 7, -1, -1, -1);
                    break;
                }
                finished = runActorState(selected, 0, true, 2, 2, 7, 0, -1, -1, -1);
                break;
            case 27:
                if ((flags & 0x800000) == 0 && !checkNeeds(false)) {
                    cancelAction();
                    flags |= 0x800000;
                } else {
                    finished = runActorState(selected, 0, true, -1, -1, 6, 4, -1, -1, -1);
                }
                if ((flags & 0x80000) == 0 && !sim.hasPendingAction()) {
                    flags |= 0x80000;
                    selected.attach(IsoMap.instance);
                }
                break;
            case 28:
                if ((flags & 0x800000) == 0 && !checkNeeds(false)) {
                    cancelAction();
                    flags |= 0x800000;
                    break;
                }
                finished = runActorState(selected, 0, true, -1, -1, 6, 6, -1, -1, -1);
                break;
            case 29:
                finished = runActorState(selected, 0, true, -1, -1, 6, 8, -1, -1, -1);
                break;
            case 30:
                if ((flags & 0x800000) == 0 && !checkNeeds(false)) {
                    cancelAction();
                    flags |= 0x800000;
                    break;
                }
                finished = runActorState(selected, 0, true, 0, 1, -1, 7, -1, -1, -1);
                break;
            case 31:
                finished = runActorState(selected, 0, false, -1, -1, 4, 0, -1, -1, -1);
                break;
            case 32:
                if (selectedIndex == 0) {
                    finished = runActorState(selected, 0, true, -1, -1, 6, 4, -1, -1, -1);
                    break;
                }
                finished = runActorState(selected, 0, true, -1, -1, 2, 0, -1, -1, 39);
                break;
            case 33:
                finished = runActorState(selected, -2, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            case 34:
                if (selectedIndex == 0) {
                    finished = runActorState(selected, 0, false, 0, 1, -1, 0, -1, -1, -1);
                }
                break;
            case 36:
                finished = runActorState(selected, -10, true, -1, -1, 6, 3, -1, -1, -1);
                break;
            // Object 38 never ends here; updateGame ends it through finishAction once the sim
            // arrives.
            case 38:
                finished = false;
                break;
            default:
                finished = true;
                break;
        }
        // Sound setup runs in the frame that reaches subState 8, so it happens once per action
        // before the loop step starts.
        if (subState == 8) {
            updateActionSound(false);
        }
        if (finished) {
            // A cancelled action (0x800000) gets the extra rolls in applyActionEffect before
            // cleanup.
            if ((flags & 0x800000) != 0) {
                applyActionEffect();
            }
            finishAction(true, false);
        }
    }

    /**
     * Extra results of a cancelled action: id 8 may set saveFlags 4 (30% at skill 0) and id 12 may
     * set 8 (10%), each putting the object in stage 1. Id 9 clears whichever is set and resets the
     * linked object.
     */
    private void applyActionEffect() {
        switch (actionId) {
            case 8:
                if (rollRange(3)) {
                    saveFlags |= 4;
                    selected.setStage(1);
                    return;
                }
                break;
            case 9:
                if ((saveFlags & 4) != 0) {
                    saveFlags &= ~4;
                } else if ((saveFlags & 8) != 0) {
                    saveFlags &= ~8;
                }
                linkedActor.setStage(0);
                break;
            case 12:
                if (rollRange(1)) {
                    saveFlags |= 8;
                    selected.setStage(1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Undoes what updateAction and updateActionSound set for the action: it stops its loop sound,
     * clears its marker flag, detaches attached objects and restores the shifted animation frame.
     */
    private void undoActionEffect() {
        updateActionSound(true);
        switch (actionId) {
            case 7:
                flags &= ~0x8000;
                return;
            case 9:
                if ((flags & 0x100000) != 0) {
                    flags &= ~0x100000;
                    selected.detach(IsoMap.instance);
                    return;
                }
                break;
            case 16:
                if ((flags & 0x400000) != 0) {
                    sim.setAnimation(sim.frame + 1);
                    flags &= ~0x400000;
                    return;
                }
                break;
            case 17:
                if ((flags & 0x200000) != 0) {
                    sim.setAnimation(sim.frame + 1);
                    flags &= ~0x200000;
                }
                break;
            case 27:
                if ((flags & 0x80000) != 0) {
                    flags &= ~0x80000;
                    selected.detach(IsoMap.instance);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-action sound setup, with stop false at subState 8 and true on cleanup. Action 18 sets
     * the alarm; other actions start or stop a loop sound.
     */
    private void updateActionSound(boolean stop) {
        switch (actionId) {
            case 18:
                if (!stop) {
                    saveFlags |= 2;
                }
                break;
            // Row 0 of action 23 and row 1 of action 32 only flip a choice bit. That bit decides
            // which sound the other row of the same action loops.
            case 23:
                if (selectedIndex == 0) {
                    if (!stop) {
                        saveFlags ^= 0x400;
                        return;
                    }
                    break;
                }
                toggleLoopSound(36, 35, (saveFlags & 0x400) != 0, stop);
                return;
            case 27:
                toggleLoopSound(34, 0, true, stop);
                return;
            case 31:
                toggleLoopSound(41, 42, (saveFlags & 0x800) != 0, stop);
                return;
            case 32:
                if (selectedIndex == 0) {
                    toggleLoopSound(41, 42, (saveFlags & 0x800) != 0, stop);
                    return;
                }
                if (!stop) {
                    saveFlags ^= 0x800;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the current action. resetProgress hides the skill progress, and cancelQueue stops the
     * sim's queued moves.
     */
    public final void finishAction(boolean resetProgress, boolean cancelQueue) {
        if (resetProgress) {
            progressStep = -1;
        }
        if (cancelQueue) {
            sim.cancelQueue();
        }
        // Cleanup runs once per action; 0x1000000, set below, blocks repeats until state 10 starts
        // a new action and clears it.
        if ((flags & 0x1000000) == 0) {
            undoActionEffect();
            if (actionId == 38) {
                flags &= ~0x800;
                pendingPopup = false;
            }
            selected = null;
            linkedActor = null;
            actionId = -1;
            selectedIndex = 0;
            subState = 5;
            // The mask clears 0x2000000 (action running) and 0x40 (fast clock).
            flags &= 0xfdffffbf;
        }
        flags |= 0x1000000;
    }

    /**
     * Cancels according to the current step: before starting (5) it moves to 4, which
     * runActorState treats as done. While walking there (0) it finishes at once. During animation
     * or the loop it jumps to the end step (10).
     */
    private void cancelAction() {
        // Object 38 is always finished outright, which also drops pendingPopup.
        if (actionId == 38) {
            finishAction(true, true);
        }
        if (subState == 5) {
            subState = 4;
            return;
        }
        if (subState == 0) {
            finishAction(true, true);
            return;
        }
        if (subState == 9 || subState == 6 || subState == 8 || subState == 1) {
            subState = 10;
        }
    }

    /**
     * Plays onSound, or offSound when useOn is false, as a loop. Flag 2 makes sure it starts only
     * once, and stop stops that same sound.
     */
    private void toggleLoopSound(int onSound, int offSound, boolean useOn, boolean stop) {
        int sound = onSound;
        if (!useOn) {
            sound = offSound;
        }
        if (stop) {
            MediaUtils.stopPlayer(sound);
            flags &= ~2;
            return;
        }
        if ((flags & 2) == 0) {
            playSoundIfEnabled(sound, -1);
            flags |= 2;
        }
    }

    /**
     * Returns true for an id above 0 whose absentBits bit is set. Otherwise ids 11 and 13 always
     * return true, id 9 returns true when neither saveFlags 4 nor 8 is set, 12 when 8 is set and 8
     * when 4 is set; anything else returns false.
     */
    public final boolean isExcluded(int id) {
        boolean unlocked = false;
        if (id > 0 && !(unlocked = (absentBits & 1L << id) != 0L)) {
            if (id == 9) {
                unlocked = (saveFlags & 0xc) == 0;
            } else if (id == 12) {
                unlocked = (saveFlags & 8) != 0;
            } else if (id == 8) {
                unlocked = (saveFlags & 4) != 0;
            } else if (id == 11) {
                unlocked = true;
            } else if (id == 13) {
                unlocked = true;
            }
        }
        return unlocked;
    }

    /**
     * Step machine for one object action, advanced once per update. 5 walk to the actor, 0 arrive
     * and pay, 9 start animation, 6 wait, 8 begin the loop, 1 apply effects until effective, 10
     * end animation, 7 wait, then finished. Any other value finishes. Returns true once, on the
     * update the action ends.
     */
    private boolean runActorState(Actor actor, int cost, boolean faceTarget, int startAnimation, int endAnimation, int loopAnimation,
            int animationArg, int startDelay, int endDelay, int sound) {
        boolean finished = false;
        switch (subState) {
            case 0:
                if (!sim.hasPendingAction()) {
                    // sim.slotData[9] equal to -1, or an unaffordable cost (warned through
                    // adjustFunds), ends the action without running it.
                    if (sim.slotData[9] != -1 && adjustFunds(cost, true, true)) {
                        subState = 9;
                        break;
                    }
                    finished = true;
                }
                break;
            // Plays the action sound, starts the loop animation and loads the effect delay, then
            // falls into the loop step in the same update.
            case 8:
                if (sound != -1) {
                    playSoundIfEnabled(sound, 1);
                }
                if (loopAnimation != -1) {
                    sim.playAnimation(loopAnimation, true, animationArg);
                }
                startEffectTimer();
                subState = 1;
                // fall through
            case 1: {
                // The loop ends when effects report effective. Loop animation 4 may end even while
                // the sim walks; other loops wait until it stops.
                if (applyActionEffects(true, true) && (loopAnimation == 4 || !sim.isWalking())) {
                    subState = 10;
                }
                break;
            }
            // Ids 16 and 17 queue command 3 instead of a facing step after the follow.
            case 5: {
                sim.queueFollow(actor);
                subState = 0;
                if (actor.id != 17 && actor.id != 16) {
                    sim.queueFollowOnce(actor, faceTarget);
                    break;
                }
                sim.queueCommand(3);
                break;
            }
            // With targetTimer at or above 0 it waits for the timer; a negative timer means wait
            // until the sim stops walking.
            case 6:
                if (this.targetTimer >= 0) {
                    this.targetTimer = (int) (this.targetTimer - frameDelta);
                    if (this.targetTimer < 0) {
                        subState = 8;
                    }
                    break;
                }
                if (!sim.isWalking()) {
                    subState = 8;
                }
                break;
            case 7:
                if (this.targetTimer >= 0) {
                    this.targetTimer = (int) (this.targetTimer - frameDelta);
                    if (this.targetTimer < 0) {
                        finished = true;
                    }
                    break;
                }
                if (!sim.isWalking()) {
                    finished = true;
                }
                break;
            // Without a start animation the action goes straight to the loop step.
            case 9:
                if (startAnimation != -1) {
                    sim.playAnimation(startAnimation, true, animationArg);
                    this.targetTimer = startDelay;
                    subState = 6;
                    break;
                }
                subState = 8;
                break;
            // Without an end animation the idle animation 6 plays and the action ends now.
            case 10: {
                if (endAnimation != -1) {
                    sim.playAnimation(endAnimation, true, -1);
                    this.targetTimer = endDelay;
                    subState = 7;
                    break;
                }
                sim.playAnimation(6, true, -1);
                finished = true;
                break;
            }
            default:
                finished = true;
                break;
        }
        // A finished action leaves the last relevant animation playing without looping.
        if (finished) {
            if (endAnimation != -1) {
                sim.playAnimation(endAnimation, false, -1);
            } else if (loopAnimation != -1) {
                sim.playAnimation(loopAnimation, false, -1);
            } else if (startAnimation != -1) {
                sim.playAnimation(startAnimation, false, -1);
            }
        }
        return finished;
    }

    /**
     * Loads the option's delay (element 0 of its actionEffects entry) into decayTimer and restarts
     * the per-second accumulator.
     */
    private void startEffectTimer() {
        int row = actionId - 7;
        decayTimer = actionEffects[row][selectedIndex][0];
        tickTimer = 0;
    }

    /**
     * Keeps the hazard loop in step with saveFlags 4 and 8. It starts the loop when either is set,
     * and stops it and resets fireCycles when both are clear. 0x10 records that the loop is
     * playing.
     */
    private void updateHazardSound() {
        if ((saveFlags & 0x10) == 0) {
            if ((saveFlags & 0xc) != 0) {
                playSoundIfEnabled(31, -1);
                saveFlags |= 0x10;
                return;
            }
        } else if ((saveFlags & 0xc) == 0) {
            MediaUtils.stopPlayer(31);
            saveFlags &= ~0x10;
            fireCycles = 0;
        }
    }

    /**
     * Object 38 always counts as present; any other id is present when its absentBits bit is
     * clear.
     */
    public final boolean isOnLot(int id) {
        if (id == 38) {
            return true;
        }
        if ((absentBits & 1L << id) == 0L) {
            return true;
        }
        return false;
    }

    /**
     * Binds key handling to this MIDlet, then starts play only if checkInstall accepts the JAD
     * properties.
     */
    public final void startApp() {
        KeyMapper.bindDisplay(this);
        checkInstall();
    }
}
