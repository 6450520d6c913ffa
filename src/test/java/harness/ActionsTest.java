/*
 * Tests of the running game, driven through keys and reflection. One GameRunner and its SimsApp
 * are started once and shared with LotTest's static fields, so the statically imported LotTest
 * helpers act on the same game. Before each test, onTheLot sets funds, needs, skills, clock and
 * random to fixed values. The action tests press keys and then wait on app fields or counts of
 * screen pixels of given colours. The rule tests call SimsApp methods directly inside held, which
 * parks the game loop so it cannot change the stats between calls.
 */
package harness;

import static harness.GameRunner.*;
import static harness.LotTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Actions, needs and crises, sleep, hazards, work and mail, through keys; then their rules. */
public class ActionsTest {
    private static GameRunner game;
    private static Object app;

    @BeforeClass
    public static void start() {
        // Also stored in LotTest, since helpers such as place, lookAt, focus and calm read the
        // game and app from there.
        game = LotTest.game = GameRunner.start();
        app = LotTest.app = game.get("root.SimsApp.current");
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    /** On the lot (a new game after a game over), past the tutorial, the sim idle and well, at noon on Monday. */
    @Before
    public void onTheLot() {
        // State 9 is the lot. A new sim is made only when the game is elsewhere, such as the main
        // menu, state 5, left by the game-over test.
        if (game.state() != 9) {
            createASim(game).press(FIRE);
            waitFor(() -> game.state() == 9, 10000);
            // Read again after each new game, so LotTest's map is the IsoMap instance of the
            // current game.
            LotTest.map = game.get("unnamed.IsoMap.instance");
            field(app, "eventStep", 34);
        }
        calm(game);
        // Ends any action left from the previous test before the fields below are reset.
        game.call(app, "finishAction", true, true);
        field(app, "actionId", -1);
        field(app, "currentJob", -1);
        field(app, "flags", get("flags") & ~0x4001000); // not at work, nor due there
        field(app, "funds", 700);
        // Needs 0..5 start at 5120, the cap changeStat keeps them at. Stats 6..10 are skills, 6
        // being cooking, and start at 0.
        Arrays.fill(needs(), 0, 6, (short) 5120);
        Arrays.fill(needs(), 6, 11, (short) 0);
        field(app, "day", 0);
        time(12, 0);
        // -1 puts back a real Random, undoing the fixed one a test may have set.
        random(-1);
        calm(game);
    }

    @Test
    public void fireOnAnObjectListsItsActionsAndTheChosenOneWalksTurnsPaysAndFillsItsNeedUnderAPlusIcon() {
        Object sim = place(6, 6);
        // Hunger sits 220 below the cap, so Eat, which ends only when hunger is full, is over
        // within the 8 s wait.
        needs()[0] = 4900;
        lookAt(4, 4); // the fridge
        assertEquals(Arrays.asList(game.string(47), game.string(48), game.string(213)), menu());
        game.press(FIRE); // Eat
        walk(sim, 4, 5, 3000); // to its slot, below the fridge
        waitFor(() -> get("subState") == 1, 2000);
        assertEquals(1, field(sim, "direction", null)); // -y: facing the fridge
        // Eating costs 5 of the 700 set in onTheLot.
        assertEquals(700 - 5, get("funds"));
        waitFor(() -> get("actionId") == -1, 8000); // ends when hunger, its first need, is full
        assertTrue(needs()[0] >= 5120 - 12); // full, then a minute's fall at most
        assertTrue(count(c -> c == 0xE04040, 0, 16, 176, 150) > 100); // the hunger plus icon rising over the sim
    }

    @Test
    public void aSkillActionShowsTheGaugeAndChoosingAnotherActionOrTheSameAgainStopsIt() {
        place(11, 7);
        lookAt(11, 4); // the bookshelf
        choose(0); // Read a cookbook
        waitFor(() -> get("subState") == 1 && get("progressStep") > 0, 5000);
        waitFor(() -> { // the gauge's frame of the skill's progress, 4 x 11 px, over the sim
            // The gauge colour runs from 0x404080 at step 0 to 0xFFFF60 at step 9. At step 3, red
            // and green are round(64 + 191 * 3 / 9) = 128 and blue is round(128 - 32 * 3 / 9) =
            // 117. The count 44 is the 4 x 11 pixels of the gauge.
            long step = get("progressStep"), r = Math.round(0x40 + (0xFF - 0x40) * step / 9.0);
            long colour = r << 16 | r << 8 | Math.round(0x80 + (0x60 - 0x80) * step / 9.0);
            return count(c -> c == colour, 0, 0, 176, 150) == 44;
        }, 2000);
        assertEquals(0, count(c -> c == 0x20E020, 0, 0, 176, 150)); // the gauge stands where the plumb bob was
        choose(1); // Study
        waitFor(() -> get("selectedIndex") == 1 && needs()[7] > 0, 4000);
        // Cooking is sampled once Study has taken over. If choosing Study again only stops it,
        // cooking cannot rise afterwards.
        short cooking = needs()[6];
        choose(1); // Study again
        waitFor(() -> get("actionId") == -1, 3000);
        assertEquals(cooking, needs()[6]);
    }

    @Test
    public void aSlotHeldByAnotherSimOrOutOfReachCannotBeGotAndAnUnfitSimMayNotStudy() {
        // Chooses the first line and expects the can't-get-there notice with no action started,
        // then clears it.
        Runnable refused = () -> {
            choose(0);
            waitFor(LotTest::cannotGetThere, 3000);
            assertEquals(-1, get("actionId"));
            calm(game);
        };
        place(6, 6);
        lookAt(4, 4);
        int[] slots = (int[]) field(focus(), "slots", null); // the fridge's
        // Any owner other than -1 or the asking sim makes Actor.isSlotTaken true.
        slots[0] = 56; // a visitor holds it
        refused.run();
        slots[0] = -1;
        byte[][] grid = (byte[][]) field(LotTest.map, "grid", null);
        // Tile (4, 5) is the approach point the eat test walks to. Actor.assign accepts a blocked
        // approach point only when the object there is the asking sim itself.
        grid[4][5] = 11; // the fridge's only free side taken
        refused.run();
        grid[4][5] = -1;
        needs()[5] = 500; // bored
        field(app, "cycleCount", 15);
        lookAt(11, 4); // the bookshelf
        game.press(FIRE);
        // Text 16 is the refusal, and the game stays on the lot.
        says(16);
        assertEquals(9, game.state());
    }

    @Test
    public void needsFallAMinuteAtATimeAndOneAtZeroBringsItsCrisisThenTenStrikesEndTheGame() {
        Object sim = place(6, 6);
        lookAt(6, 6);
        int minute = get("minute"), hunger = needs()[0], energy = needs()[1];
        // Adding 60 before the modulo keeps the count right across the hour: from minute 59,
        // minute 1 gives 2.
        waitFor(() -> (get("minute") - minute + 60) % 60 == 2, 3000);
        sleep(300);
        // The tolerance of one minute's fall allows the read to land either side of a tick.
        assertEquals(hunger - 24, needs()[0], 12); // hunger 12 a minute
        assertEquals(energy - 12, needs()[1], 6); // energy 6
        field(app, "cycleCount", 0);
        needs()[0] = 0;
        says(101);
        assertEquals(3, field(sim, "animation", null));
        assertEquals(1, field(app, "starvingCycles", null));
        calm(game);
        assertTrue(count(c -> c == 0x702020, 0, 16, 176, 150) > 100); // the minus icon of hunger
        // With 9 strikes already counted, this crisis is the tenth, and text 114 ends the game.
        field(app, "starvingCycles", 9);
        field(app, "cycleCount", 0);
        needs()[0] = 0;
        says(114);
        game.press(FIRE);
        waitFor(() -> game.state() == 5 && game.ready(), 3000); // the main menu
    }

    @Test
    public void theAlarmSetAtTheClockWakesTheSimAtTenAfterTheBedMadeTimeRunFastAndRefilledEnergy() {
        game.call(app, "buyItem", 18);
        calm(game);
        Object sim = place(8, 12);
        lookAt(7, 14); // the alarm clock
        choose(0);
        // Bit 2 of saveFlags is the alarm being set. The wake-up clears it again.
        waitFor(() -> (get("saveFlags") & 2) != 0 && get("actionId") == -1, 5000);
        needs()[1] = 2000;
        lookAt(6, 14); // the bed
        choose(0);
        waitFor(() -> get("subState") == 1, 5000);
        assertEquals(9, field(sim, "animation", null)); // lying down
        int hunger = needs()[0];
        // At 9:20 the alarm is 40 game minutes away, which fast time covers within the wait.
        time(9, 20);
        sleep(1500);
        int minutes = get("minute") - 20;
        assertTrue(minutes + " game minutes in 1.5 s", minutes > 12);
        // 6 a minute, half the 12 a minute of the awake sim.
        assertEquals(hunger - 6 * minutes, needs()[0], 12); // hunger falls half as fast
        assertTrue(needs()[1] > 2000 + 120);
        waitFor(() -> get("actionId") == -1, 5000);
        assertEquals(10, get("hour"));
        assertTrue(get("minute") <= 1);
        assertEquals(0, get("saveFlags") & 2);
        assertEquals(10, field(sim, "animation", null)); // getting up
    }

    @Test
    public void cookingLeftByTheRollCatchesFireWithALoopingAlarmAndStrikesUntilPutOut() {
        // Sound has to be on for the alarm's player to exist and show its loop count.
        field(app, "saveFlags", get("saveFlags") | 0x8000); // sound on
        game.call(app, "buyItem", 8);
        calm(game);
        // rollRange goes wrong when the random value is below a threshold. With cooking at 0, any
        // roll above level 0 has a threshold above 0, so 0 always goes wrong.
        random(0); // every roll goes wrong
        place(6, 6);
        lookAt(5, 4); // the stove
        Object stove = focus();
        choose(0); // Cook
        waitFor(() -> get("subState") == 1, 5000);
        choose(0); // Cook again: stop
        waitFor(() -> (get("saveFlags") & 0x14) == 0x14, 3000); // on fire, the alarm on
        assertEquals(1, field(stove, "animation", null));
        // A loop count of -1 makes the alarm repeat until it is stopped.
        assertEquals(-1, game.get("unnamed.MediaUtils.currentPlayer.iLoopCount"));
        field(app, "cycleCount", 0);
        says(102);
        assertEquals(1, field(app, "fireCycles", null));
        calm(game);
        lookAt(6, 4);
        Object fire = focus();
        assertEquals(9, field(fire, "id", null));
        choose(0); // Put out the fire
        waitFor(() -> get("subState") == 1, 5000);
        assertTrue((Boolean) field(fire, "attached", null));
        choose(0); // and stop
        // 0x1c is the on-fire and alarm bits, 0x14, plus 0x08. All three must be clear once the
        // fire is out.
        waitFor(() -> (get("saveFlags") & 0x1c) == 0, 3000);
        assertEquals(0, field(stove, "animation", null));
        assertEquals(0, field(app, "fireCycles", null));
        Object player = game.get("unnamed.MediaUtils.currentPlayer");
        // After the alarm stops, the player is either gone or no longer set to loop forever.
        assertTrue(player == null || !Integer.valueOf(-1).equals(field(player, "iLoopCount", null)));
    }

    @Test
    public void aJobOffersWorkAtTheDoorInTheHourBeforeItPaysAtTheEndAndMissingItWarnsThenFires() {
        field(app, "currentJob", 0); // 9 am to 3 pm, 200 a day
        // The offer (text 13) comes at 8:00, an hour before the 9 am shift. Starting at 7:59
        // reaches it within a game minute.
        time(7, 59);
        says(13);
        calm(game);
        Object sim = place(18, 7);
        lookAt(19, 5); // the door
        assertEquals(Arrays.asList(game.string(82), game.string(213)), menu());
        game.press(FIRE);
        waitFor(() -> (get("flags") & 0x4000000) != 0, 5000); // left the lot
        assertFalse((Boolean) field(sim, "shown", null));
        int minute = get("minute"), hunger = needs()[0];
        waitFor(() -> (get("minute") - minute + 60) % 60 > 10, 1500); // time runs fast
        // 3 a minute is a quarter of the 12 on the lot, with a tolerance of three minutes' fall.
        assertEquals(hunger - 3 * ((get("minute") - minute + 60) % 60), needs()[0], 9); // hunger a quarter as fast
        // Ten minutes before the 3 pm end of the shift, so the return and the pay of 200 come
        // within the wait.
        time(14, 50);
        waitFor(() -> (get("flags") & 0x4000000) == 0, 3000);
        assertEquals(15, get("hour"));
        assertEquals(700 + 200, get("funds"));
        assertTrue((Boolean) field(sim, "shown", null));
        // Two missed mornings: text 11 warns, then text 12 fires, leaving no job.
        for (int text : new int[] {11, 12}) {
            time(7, 59);
            says(13);
            calm(game);
            time(9, 0);
            says(text);
            calm(game);
        }
        assertEquals(-1, field(app, "currentJob", null));
    }

    @Test
    public void theMailAtTheDoorBringsMoneyOrABillAndLeavesTheSimFree() {
        place(18, 7);
        for (int found = 1; found >= 0; found--) {
            int funds = get("funds");
            // Bit 0x400 picks the mail's outcome: the first pass sets it (money found), the second
            // clears it (a bill).
            field(app, "flags", get("flags") & ~0x400 | found << 10);
            time(12, 0);
            // The event hour is set to the current hour so the mail arrives now, shown by text 19.
            field(app, "eventHour", 12);
            says(19);
            calm(game);
            lookAt(19, 5);
            assertEquals(Arrays.asList(game.string(83), game.string(213)), menu());
            game.press(FIRE);
            waitFor(() -> get("funds") != funds && game.ready(), 5000);
            int change = get("funds") - funds; // 25..999 found, 5..99 paid
            String text = game.dialogText();
            // String 20 takes the amount found in place of ~0. A bill uses one of strings 21..23
            // with the positive amount paid.
            assertTrue(text, found == 1 ? game.string(20).replace("~0", "" + change).equals(text)
                    : Arrays.asList(21, 22, 23).stream().anyMatch(i -> game.string(i).replace("~0", "" + -change).equals(text)));
            assertEquals(-1, get("actionId"));
            calm(game);
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void applyActionEffectsAddsWholeSecondsAndEndsOnTheTimerOrWhenTheFirstStatCaps() {
        held(() -> {
            needs()[0] = 5120;
            needs()[1] = 1000;
            needs()[2] = 3000;
            field(app, "actionId", 10); // coffee: 8 s, energy +60 and bladder -20 a second
            game.call(app, "startEffectTimer");
            field(app, "frameDelta", 900L);
            assertEquals("false [5120, 1000, 3000]", effects()); // not a second yet
            assertEquals("false [5120, 1060, 2980]", effects()); // one second, the rest dropped
            field(app, "frameDelta", 7000L);
            // 7 whole seconds add 7 * 60 to energy, giving 1480, and take 7 * 20 from bladder,
            // giving 2840. 1 + 7 = 8 seconds meets coffee's 8 s timer.
            assertEquals("true [5120, 1480, 2840]", effects()); // 7 s more, and the timer ran out
            field(app, "actionId", 7); // eat: no timer
            game.call(app, "startEffectTimer");
            needs()[0] = 5000;
            field(app, "frameDelta", 1100L);
            // Eat adds 80 hunger and takes 8 bladder a second. The next 1.1 s would bring hunger
            // to 5160, so it is capped at 5120.
            assertEquals("false [5080, 1480, 2832]", effects());
            assertEquals("true [5120, 1480, 2824]", effects()); // hunger, its first stat, full
        });
    }

    @Test
    public void changeStatCapsNeedsAndSkillsAndLevelsUpEvery320PointsShiftedByTheLevel() {
        held(() -> {
            // 5120 + 500 is held at the 5120 cap, and 5120 - 6000 stops at 0.
            assertEquals("true 5120", skill(3, 500));
            assertEquals("false 0", skill(3, -6000));
            needs()[6] = 4096 + 300; // cooking level 1
            assertEquals("false 4412", skill(6, 32)); // 32 >> 1
            assertEquals(9, get("progressStep"));
            // Level is the value >> 12. 4412 + 16 = 4428 passes 4096 + 320, so the value jumps to
            // 2 << 12 = 8192, the level-2 start.
            assertEquals("true 8192", skill(6, 32)); // level 2
            assertEquals(game.string(8), game.dialogText());
            needs()[6] = 16384 + 319;
            // At level 4 the gain is 1000 >> 4 = 62, and 16703 + 62 passes 16384 + 320, reaching 5
            // << 12. Level 5 then gains nothing more.
            assertEquals("true 20480", skill(6, 1000)); // level 5, the top
            assertEquals("false 20480", skill(6, 1000));
        });
    }

    @Test
    public void rollRangeGoesWrongLessOftenAsTheCookingSkillNearsTheLevelAsked() {
        // A true result means the roll went wrong.
        assertTrue(roll(3, 1226)); // (3 << 12) * 409 >> 12 = 1227 of 4096
        assertFalse(roll(3, 1227));
        needs()[6] = 3 << 12; // level 3
        assertFalse(roll(3, 0));
        // Once the cooking level reaches the level asked, even 0 does not go wrong. Level 4, one
        // above the skill, still does.
        assertTrue(roll(4, 0));
    }

    @Test
    public void adjustFundsRefusesWhatCannotBePaidLendingTwoHundredTheFirstTime() {
        // Clearing 0x100 makes the loan offered again. The first pass lends 200 (3 + 200 = 203,
        // text 17), and the second refuses with funds unchanged (text 18).
        field(app, "saveFlags", get("saveFlags") & ~0x100);
        for (int message : new int[] {17, 18}) {
            field(app, "funds", 3);
            assertFalse((Boolean) game.call(app, "adjustFunds", -5, true, true));
            assertEquals(message == 17 ? 203 : 3, get("funds"));
            assertEquals(game.string(message), game.dialogText());
        }
        // An amount equal to the funds is paid in full, down to 0.
        assertTrue((Boolean) game.call(app, "adjustFunds", -3, true, true));
        assertEquals(0, get("funds"));
    }

    /** Presses fire on the focused object and gives its menu's lines. */
    private static Object menu() {
        game.press(FIRE);
        waitFor(() -> game.ready() && game.state() == 10, 2000);
        return game.get("unnamed.MessageDialog.current.lines");
    }

    /**
     * Lines are picked by moving DOWN from the first line before FIRE.
     */
    private static void choose(int i) {
        menu();
        for (int k = 0; k < i; k++) {
            game.press(DOWN);
        }
        game.press(FIRE);
    }

    private static void says(int string) {
        waitFor(() -> game.ready() && game.string(string).equals(game.dialogText()), 3000);
    }

    /** Runs the body while the game loop idles (in a state it does not know), then lets it go on. */
    private static void held(Runnable body) {
        // The finally block restores state 9 even when an assertion fails, so the next onTheLot
        // finds the game on the lot.
        field(app, "state", 16);
        sleep(200);
        try {
            body.run();
        } finally {
            field(app, "state", 9);
        }
    }

    private static String effects() {
        // Gives the method's result followed by hunger, energy and bladder, the first three stats.
        return game.call(app, "applyActionEffects", true, true) + " " + Arrays.toString(Arrays.copyOf(needs(), 3));
    }

    private static String skill(int stat, int delta) {
        return game.call(app, "changeStat", stat, delta) + " " + needs()[stat];
    }

    private static boolean roll(int level, int random) {
        random(random);
        return (Boolean) game.call(app, "rollRange", level);
    }

    private static short[] needs() {
        return (short[]) field(app, "stats", null);
    }

    /**
     * Reads a field of the running SimsApp as an int, through its path string.
     */
    private static int get(String name) {
        return game.getInt("root.SimsApp.current." + name);
    }

    private static void time(int hour, int minute) {
        field(app, "hour", hour);
        field(app, "minute", minute);
    }

    /** Sets MediaUtils.random: one whose nextInt() is always value, or a true one for -1. */
    private static void random(int value) {
        try {
            // Only the no-argument nextInt() is fixed. The anonymous subclass inherits Random's
            // other methods unchanged.
            game.gameClass("unnamed.MediaUtils").getDeclaredField("random").set(null, value < 0 ? new Random() : new Random() {
                @Override
                public int nextInt() {
                    return value;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
