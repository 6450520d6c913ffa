package harness;

import static harness.GameRunner.*;
import static harness.LotTest.*;
import static harness.SocialTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6, the goal sequence and the neighbours' days: tutorial, door, weekly visits, work hours, the night. */
public class GoalsTest {
    @BeforeClass
    public static void start() throws Exception {
        LotTest.start();
        game.gameClass("unnamed.MediaUtils").getField("random").set(null, rig);
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    @org.junit.Rule
    public org.junit.rules.TestWatcher dbg = new org.junit.rules.TestWatcher() {
        protected void starting(org.junit.runner.Description d) { System.out.println("### START " + d.getMethodName()); }
        protected void failed(Throwable e, org.junit.runner.Description d) { System.out.println("### FAILED " + d.getMethodName() + " " + e + " state=" + game.state() + " busy=" + game.get("unnamed.MessageDialog.busy") + " text=" + game.dialogText()
            + " count=" + game.get("root.SimsApp.current.memberCount") + " pend=" + field(app, "pendingActions", null) + " cmd=" + game.get("root.SimsApp.current.commandState") + " slots=" + Arrays.toString(slots()) + " hour=" + game.get("root.SimsApp.current.hour") + ":" + game.get("root.SimsApp.current.minute") + " day=" + game.get("root.SimsApp.current.day") + " room=" + game.get("root.SimsApp.current.roommateSlot") + " blocked=" + game.call(map, "isBlocked", 18, 7) + " sim=" + Arrays.toString(tile(game.get("root.SimsApp.current.sim")))); }
    };

    @Before
    public void noGuestsAndTheTutorialOver() {
        leave();
        calm(game);
        inMenu(() -> {
            for (int m = 0; m < 6; m++) {
                if (members()[m] != null) {
                    game.call(app, "releaseMember", m);
                }
            }
            set("eventFlags", 63, "day", 1, "hour", 12, "minute", 0, "roommateSlot", -1, "pendingSlot", -1, "eventStep", 34,
                    "flags", game.getInt("root.SimsApp.current.flags") & ~0x300, "alarmTimer", 1000000);
        });
    }

    @Test
    public void fromTheFirstMinutesTheTutorialMessagesFollowAsTheSimEatsAnswersTheDoorAndTalksToRosa() {
        inMenu(() -> {
            set("eventStep", 3, "houseLevel", 0, "eventFlags", 0, "alarmTimer", -1, "saveFlags",
                    game.getInt("root.SimsApp.current.saveFlags") & ~0x4000);
            Arrays.fill(rel(), (short) 0);
            needs()[0] = 5000; // hunger: one bite fills it
        });
        place(4, 6);
        lookAt(4, 4);
        waitFor(() -> focus() == game.call(map, "getObjectById", 7), 2000);
        game.press(FIRE);
        waitFor(() -> game.state() == 10 && game.ready(), 2000);
        game.press(FIRE); // eat
        expect(2, 15000);
        expect(217, 1000);
        assertEquals(1, game.getInt("root.SimsApp.current.houseLevel"));
        expect(19, 12000); // Rosa rings, once the alarm is up
        assertEquals(1, game.getInt("root.SimsApp.current.eventFlags"));
        expect(3, 1000);
        lookAt(19, 5);
        waitFor(() -> focus() == game.call(map, "getObjectById", 38), 2000);
        game.press(FIRE);
        waitFor(() -> game.state() == 10 && game.ready(), 2000);
        assertEquals(Arrays.asList(game.string(83), game.string(213)), game.get("unnamed.MessageDialog.current.lines"));
        game.press(FIRE);
        expect(4, 15000); // the sim at the door
        waitFor(() -> members()[0] != null, 2000);
        assertArrayEquals(new int[] {18, 7}, tile(members()[0]));
        settle(members()[0]);
        enter(members()[0]);
        pick(0);
        pick(4); // food
        assertEquals(9, game.state());
        expect(5, 1000);
        assertTrue(((Vector<?>) field(app, "eventQueue", null)).containsAll(Arrays.asList(8, 10, 18, 22))); // for sale
        expect(217, 1000);
        waitFor(() -> game.ready() && (game.getInt("root.SimsApp.current.flags") & 0x10000) != 0
                && game.getInt("root.SimsApp.current.pulseFrame") > 0, 2000); // the phone rings
        expect(24, 1000);
        assertEquals(Arrays.asList(2, 11), Arrays.asList(game.get("root.SimsApp.current.houseLevel"), game.get("root.SimsApp.current.eventStep")));
    }

    @Test
    public void eachWaitingStepOfTheGoalSequenceGoesOnOnlyOnceItsConditionHolds() {
        // {step, condition: 0 a goal met (saveFlags 0x4000), 1 the alarm, 2 four friends, 3 stereo and espresso bought; message}
        int[][] steps = {{5, 1, 19}, {7, 0, 4}, {11, 0, 217}, {23, 2, 19}, {28, 3, 217}};
        for (int[] s : steps) {
            inMenu(() -> {
                set("eventStep", s[0], "houseLevel", s[0] / 2, "unlockBits", (Long) field(app, "unlockBits", null) | 3L << 32,
                        "saveFlags", game.getInt("root.SimsApp.current.saveFlags") & ~0x4000);
                Arrays.fill(rel(), (short) 0);
                Arrays.fill(rel(), 0, 3, (short) (45 << 8));
            });
            sleep(500);
            assertEquals("step " + s[0], s[0], game.getInt("root.SimsApp.current.eventStep"));
            inMenu(() -> {
                if (s[1] == 0) {
                    set("saveFlags", game.getInt("root.SimsApp.current.saveFlags") | 0x4000);
                } else if (s[1] == 1) {
                    set("alarmTimer", -1);
                } else if (s[1] == 2) {
                    rel()[3] = 45 << 8;
                } else {
                    set("unlockBits", (Long) field(app, "unlockBits", null) & ~(3L << 32));
                }
            });
            waitFor(() -> game.ready() && game.getInt("root.SimsApp.current.eventStep") == s[0] + 1, 2000);
            assertEquals("step " + s[0], game.string(s[2]), game.dialogText());
            assertEquals(s[0] / 2 + (s[2] == 217 ? 1 : 0), game.getInt("root.SimsApp.current.houseLevel"));
            calm(game);
        }
    }

    @Test
    public void aWeeklyVisitorRingsAtTheirHourIfMetAndAnsweringTheDoorLetsThemIn() {
        for (int met : new int[] {63 & ~4, 63}) { // Monday 19:00: Kim
            inMenu(() -> set("eventFlags", met, "day", 0, "hour", 18, "minute", 59));
            sleep(1500);
            assertEquals(met == 63, game.ready() && game.string(19).equals(game.dialogText()));
        }
        assertEquals(2, game.getInt("root.SimsApp.current.pendingSlot"));
        calm(game);
        lookAt(19, 5);
        waitFor(() -> focus() == game.call(map, "getObjectById", 38), 2000);
        game.press(FIRE);
        waitFor(() -> game.state() == 10 && game.ready(), 2000);
        game.press(FIRE);
        waitFor(() -> members()[2] != null, 15000);
        assertArrayEquals(new int[] {18, 7}, tile(members()[2]));
    }

    @Test
    public void aRoommateLeavesAtTheStartOfTheirWorkAndComesBackAtItsEnd() {
        Object rosa = visit(0); // works 10..18
        inMenu(() -> set("roommateSlot", 0, "day", 2, "hour", 9, "minute", 59)); // Wednesday: no weekly visit
        walk(rosa, 18, 7, 15000);
        waitFor(() -> members()[0] == null, 2000);
        sleep(1500);
        assertTrue(((Vector<?>) field(app, "pendingActions", null)).isEmpty() && members()[0] == null);
        inMenu(() -> set("hour", 17, "minute", 59));
        waitFor(() -> members()[0] != null, 5000);
        assertArrayEquals(new int[] {18, 7}, tile(members()[0]));
    }

    @Test
    public void at2amGuestsAreSentHomeButTheRoommateTheDaysTalksResetAndEveryRelationshipFallsByOne() {
        Object rosa = visit(0);
        visit(1);
        inMenu(() -> {
            set("roommateSlot", 1, "hour", 1, "minute", 59);
            short[] r = rel();
            Arrays.fill(r, (short) 0);
            r[0] = 10 << 8;
            r[2] = 30 << 8;
            ((byte[][]) field(app, "relationGrid", null))[4][0] = 3;
        });
        waitFor(() -> game.ready() && game.string(14).equals(game.dialogText()), 2500);
        assertArrayEquals(new short[] {9 << 8, 0, 29 << 8, 0, 0, 0}, rel());
        assertEquals(0, ((byte[][]) field(app, "relationGrid", null))[4][0]);
        calm(game);
        walk(rosa, 18, 7, 15000);
        waitFor(() -> members()[0] == null, 2000);
        assertNotNull(members()[1]);
    }

    /** Waits for message id, then dismisses it. */
    static void expect(int id, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!(game.ready() && game.string(id).equals(game.dialogText()))) {
            assertTrue("waiting for " + id + ", showing " + game.dialogText(), System.currentTimeMillis() < end);
            sleep(20);
        }
        game.press(FIRE);
    }
}
