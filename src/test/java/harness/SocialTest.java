package harness;

import static harness.GameRunner.*;
import static harness.LotTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6, the neighbours: phone, invitations, parties, the social screen, relationships and jobs; then their rules. */
public class SocialTest {
    /** MediaUtils.random, its next nextInt() set by the test (0: every roll succeeds, 99: most fail). */
    static final class Rigged extends Random {
        volatile int next = -1;

        @Override
        public int nextInt() {
            int n = next;
            next = -1;
            return n >= 0 ? n : super.nextInt();
        }
    }

    static final Rigged rig = new Rigged();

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
        protected void failed(Throwable e, org.junit.runner.Description d) { System.out.println("### FAILED " + d.getMethodName() + " " + e + " state=" + game.state() + " busy=" + game.get("unnamed.MessageDialog.busy") + " text=" + game.dialogText()); e.printStackTrace(System.out); }
    };

    @Before
    public void aQuietEveningWithEveryoneMet() {
        leave();
        calm(game);
        inMenu(() -> {
            for (int m = 0; m < 6; m++) {
                if (members()[m] != null) {
                    game.call(app, "releaseMember", m);
                }
            }
            Arrays.fill(rel(), (short) 0);
            set("eventFlags", 63, "day", 0, "hour", 20, "minute", 0, "roommateSlot", -1, "partnerSlot", -1, "houseLevel", 0,
                    "pendingRelation", -1, "relationIndex", -1, "pendingSlot", -1, "commandState", -1, "eventStep", 34, "funds", 700);
            ((Vector<?>) field(app, "pendingActions", null)).clear();
            Arrays.fill((short[]) field(app, "memberState", null), (short) 0);
        });
    }

    @Test
    public void chatOnThePhoneSaysWhoIsAtWorkOrRollsYesOrNoAndMovesTheRelationshipTheSocialNeedAndTheBubble() {
        set("hour", 12); // Monday: Rosa works 10..18
        rel()[0] = 10 << 8;
        needs()[4] = 1000;
        menu(0, 0, 0);
        assertEquals("Rosa is at work.", game.dialogText());
        assertEquals(10 << 8, rel()[0]);
        assertEquals(1000, needs()[4]);
        set("hour", 20);
        String[] said = {"Rosa said yes!", "Rosa said no."};
        int[] roll = {0, 99}, after = {11, 10}, bubble = {0x40D060, 0xD04040};
        for (int i = 0; i < 2; i++) {
            pick(0); // back to the household menu
            pick(0);
            rig.next = roll[i];
            pick(0);
            long shown = System.currentTimeMillis();
            assertEquals(said[i], game.dialogText());
            assertEquals(after[i] << 8, rel()[0]);
            assertEquals(1000 + 1024 * (i + 1), needs()[4]);
            int colour = bubble[i];
            waitFor(() -> game.get("root.SimsApp.thoughtImage") != null && rgb(game.getInt("root.SimsApp.thoughtX") + 15,
                    game.getInt("root.SimsApp.thoughtY") + 12) == colour, 1000);
            waitFor(() -> game.get("root.SimsApp.thoughtImage") == null, 4000);
            long ms = System.currentTimeMillis() - shown, duration = (Long) game.get("unnamed.Timing.thoughtDuration");
            assertTrue(ms + " ms", ms > duration * 3 / 4 && ms < duration * 3 / 2);
        }
        leave();
    }

    @Test
    public void anInvitedNeighbourComesInAtTheGateWandersAndAfterTheirTimeWalksBackAndLeaves() {
        menu(0, 1);
        rig.next = 0;
        pick(4);
        assertEquals("Tess said yes!", game.dialogText());
        leave();
        waitFor(() -> members()[4] != null, 3000);
        Object tess = members()[4];
        assertArrayEquals(new int[] {18, 7}, tile(tess));
        int first = settle(tess);
        assertTrue(first >= 39 && first <= 42); // the first lot's places
        ((int[]) field(app, "memberTimer", null))[4] = 0;
        waitFor(() -> slots()[4] != first, 6000);
        int second = settle(tess);
        assertTrue(second <= 42);
        ((long[]) field(app, "memberExpire", null))[4] = 1; // their time is up
        walk(tess, 18, 7, 15000);
        waitFor(() -> members()[4] == null, 2000);
        assertEquals(0, game.getInt("root.SimsApp.current.memberCount"));
        assertTrue((Boolean) game.call(app, "isUnlocked", 60)); // off the lot: no focus
        assertTrue((Boolean) game.call(app, "isUnlocked", second)); // the place is free again
    }

    @Test
    public void threeVisitorsAtMostGreyInvitationsAndTheWeeklyVisitButStillFindPlacesToWanderTo() {
        for (int m : new int[] {0, 1, 3}) {
            game.call(app, "queueAction", m, 39, (short) 1);
        }
        for (int m : new int[] {0, 1, 3}) {
            waitFor(() -> members()[m] != null, 8000);
            settle(members()[m]);
        }
        menu(0);
        assertTrue(((Vector<?>) game.get("unnamed.MessageDialog.current.blockedIndices")).containsAll(Arrays.asList(1, 2)));
        leave();
        set("hour", 18, "minute", 59); // Monday 19:00 is Kim's visit
        for (int m : new int[] {0, 1, 3}) {
            ((int[]) field(app, "memberTimer", null))[m] = 0;
        }
        int minute = game.getInt("root.SimsApp.current.minute");
        waitFor(() -> slots()[0] + slots()[1] + slots()[3] != 39 + 40 + 41, 6000); // one moves to the fourth place
        sleep(1500);
        assertNotEquals("the game goes on", minute, game.getInt("root.SimsApp.current.minute"));
        assertEquals(-1, game.getInt("root.SimsApp.current.pendingSlot")); // no visit
        short[] at = slots();
        assertTrue(at[0] != at[1] && at[1] != at[3] && at[0] != at[3]);
    }

    @Test
    public void aPartyInvitesGuestsOneByOneAndWhenPaidTenAGuestTheyArriveInTurn() {
        set("unlockBits", (Long) field(app, "unlockBits", null) & ~0x20L, "saveFlags", game.getInt("root.SimsApp.current.saveFlags") & ~0x200,
                "funds", 15); // the villa is bought: parties can be thrown, once a day
        menu(0, 2);
        assertEquals("Start the party", ((Vector<?>) game.get("unnamed.MessageDialog.current.lines")).get(6));
        pick(6);
        assertEquals(game.string(325), game.widget(0));
        int[][] guests = {{1, 0}, {3, 99}, {0, 0}}; // Ben yes, Omar no, Rosa yes
        for (int[] g : guests) {
            rig.next = g[1];
            pick(g[0]);
            assertEquals(game.string(239 + g[0]) + (g[1] == 0 ? " said yes!" : " said no."), game.widget(0));
            assertTrue(((Vector<?>) game.get("unnamed.MessageDialog.current.blockedIndices")).contains(g[0]));
        }
        pick(6);
        assertEquals(game.string(18), game.widget(0)); // 20 to pay
        assertEquals(15, game.getInt("root.SimsApp.current.funds"));
        assertEquals(Arrays.asList(), game.get("unnamed.MessageDialog.current.blockedIndices")); // the list again, to choose anew
        set("funds", 100);
        for (int m : new int[] {1, 0}) {
            rig.next = 0;
            pick(m);
        }
        pick(6);
        assertEquals(80, game.getInt("root.SimsApp.current.funds"));
        assertEquals(game.string(170), ((Vector<?>) game.get("unnamed.MessageDialog.current.lines")).get(0)); // back to Household
        leave();
        waitFor(() -> members()[0] != null, 3000); // Rosa first, from the gate
        assertArrayEquals(new int[] {18, 7}, tile(members()[0]));
        waitFor(() -> members()[1] != null, 5000);
        assertNotEquals(Arrays.toString(new int[] {18, 7}), Arrays.toString(tile(members()[0])));
        assertArrayEquals(new int[] {47, 48}, new int[] {slots()[0], slots()[1]}); // the party places
    }

    @Test
    public void fireOnAVisitorWalksTheSimToThemIntoTheSocialScreenWhereTalkMovesTheRelationshipAndTheRightKeyLeaves() {
        Object rosa = visit(0);
        rel()[0] = 44 << 8;
        place(16, 9);
        enter(rosa);
        Object sim = game.get("root.SimsApp.current.sim");
        int[] me = tile(sim);
        assertEquals(1, Math.abs(me[0] - 12) + Math.abs(me[1] - 7));
        assertEquals(Arrays.asList(game.string(game.getInt("root.SimsApp.current.avatarStringId")), "Rosa", "44/100"),
                Arrays.asList(game.widget(0), game.widget(1), game.widget(2)));
        assertEquals(0x283850, rgb(1, 60));
        assertEquals(Arrays.asList(2, 3, 4), game.get("unnamed.MessageDialog.current.blockedIndices"));
        needs()[4] = 1000;
        int simFacing = game.getInt("root.SimsApp.current.savedSimDirection");
        assertEquals(Arrays.asList(0, 3), Arrays.asList(field(sim, "direction", null), field(rosa, "direction", null)));
        pick(0);
        pick(0); // the weather: Rosa does not care for it
        assertEquals("42/100", game.widget(2));
        assertEquals(2024, needs()[4]);
        waitFor(() -> game.get("root.SimsApp.thoughtImage") != null && rgb(game.getInt("root.SimsApp.thoughtX") + 15,
                game.getInt("root.SimsApp.thoughtY") + 12) == 0xD04040, 1000);
        game.press(SOFT_RIGHT); // the talk menu, back to the first
        waitFor(() -> game.getInt("root.SimsApp.current.menuAction") == 0 && game.ready(), 1000);
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 9, 1000);
        assertEquals(Arrays.asList(simFacing, 2), Arrays.asList(field(sim, "direction", null), field(rosa, "direction", null)));
        enter(rosa);
        pick(0);
        pick(4); // food, she loves: +5, friends
        assertEquals(47 << 8, rel()[0]);
        announced(317, 0x205030);
        assertEquals(0x40C060, rgb(game.getInt("unnamed.Layout.socialIconX") + 5, game.getInt("unnamed.Layout.socialIconY") + 5));
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 9, 1000);
    }

    @Test
    public void romanceAndTheRelationshipChoicesFollowValueAndCoolTableWithTheirAnnouncementsAndSendHomeSendsHome() {
        Object rosa = visit(0);
        rel()[0] = 69 << 8;
        int funds = game.getInt("root.SimsApp.current.funds");
        // {category, choice, roll, relationship after, announcement or -1, its background}
        int[][] steps = {{2, 0, 0, 75, 318, 0x602040}, {4, 0, 0, 85, -1, 0}, {3, 3, 0, 95, 320, 0x302060},
                {4, 2, 0, 100, 319, 0x5A4010}, {4, 3, -1, 60, 321, 0x404040}};
        for (int[] s : steps) {
            enter(rosa);
            assertFalse(((Vector<?>) game.get("unnamed.MessageDialog.current.blockedIndices")).contains(s[0]));
            pick(s[0]);
            rig.next = s[2];
            pick(s[1]);
            assertEquals(s[3] << 8, rel()[0]);
            if (s[4] > 0) {
                announced(s[4], s[5]);
            } else {
                assertEquals("Rosa said yes!", game.dialogText()); // moved in
                assertEquals(0, game.getInt("root.SimsApp.current.roommateSlot"));
            }
            game.press(SOFT_RIGHT);
            waitFor(() -> game.state() == 9 || game.getInt("root.SimsApp.current.menuAction") == 0, 1000);
            if (game.state() == 12) {
                game.press(SOFT_RIGHT);
            }
            waitFor(() -> game.state() == 9, 1000);
        }
        assertEquals(funds + 750 - 800, game.getInt("root.SimsApp.current.funds")); // the wedding gift, the divorce
        assertEquals(-1, game.getInt("root.SimsApp.current.partnerSlot"));
        enter(rosa);
        pick(5);
        walk(rosa, 18, 7, 10000);
        waitFor(() -> members()[0] == null, 2000);
    }

    @Test
    public void theRelationshipsListShowsEachNeighbourOutOf100GreyedUntilMetWithIconsAndTheirLine() {
        set("eventFlags", 7, "roommateSlot", 1, "partnerSlot", 2);
        short[] r = rel();
        r[0] = 60 << 8;
        r[1] = 50 << 8;
        r[2] = 80 << 8;
        menu(3);
        assertEquals(Arrays.asList("Rosa - 60/100", "Ben - 50/100", "Kim - 80/100", "Omar - 0/100", "Tess - 0/100", "Hugo - 0/100"),
                game.get("unnamed.MessageDialog.current.lines"));
        assertEquals(Arrays.asList(3, 4, 5), game.get("unnamed.MessageDialog.current.blockedIndices"));
        int[][] left = (int[][]) game.get("root.SimsApp.relIconPosRight"), right = (int[][]) game.get("root.SimsApp.relIconPos");
        int[] friendOrLove = {0x40C060, 0x40C060, 0xE04070}, roommateOrPartner = {0, 0x4080E0, 0xE0C030};
        for (int m = 0; m < 3; m++) {
            assertEquals(friendOrLove[m], rgb(left[m][0] + 5, left[m][1] + 5));
            assertTrue(m == 0 || roommateOrPartner[m] == rgb(right[m][0] + 5, right[m][1] + 5));
        }
        for (int m : new int[] {0, 1, 2, 0}) { // down past the neighbours not met yet, round to Rosa
            assertEquals(game.string(38 + m), game.widget(0));
            game.press(DOWN);
        }
        leave();
    }

    @Test
    public void aFriendOffersTheGoalsJobAndHiresOnceTheSkillsAndFriendsSuffice() {
        set("houseLevel", 7); // the technician's job, offered by Omar: 2 friends, mechanical 2, body 1, logic 1
        Object omar = visit(3);
        rel()[3] = 14 << 8;
        enter(omar);
        pick(0);
        pick(1); // sports: +5, 19
        waitFor(() -> game.state() == 9 && game.ready(), 1000);
        assertEquals("Job offer: " + game.string(203) + "! See Career in the menu.", game.dialogText());
        calm(game);
        enter(omar);
        pick(0);
        pick(0); // the weather: 24, but nothing else suffices
        assertEquals(12, game.state());
        assertEquals(-1, game.getInt("root.SimsApp.current.relationIndex"));
        short[] s = needs();
        s[7] = 2 << 12;
        s[9] = s[10] = 1 << 12;
        rel()[0] = rel()[1] = 45 << 8;
        pick(4); // food
        waitFor(() -> game.state() == 9 && game.ready(), 1000);
        assertEquals("You got the job: " + game.string(203) + "!", game.dialogText());
        assertEquals(2, game.getInt("root.SimsApp.current.relationIndex"));
        calm(game);
    }

    @Test
    public void rollScoreBandsTheRelationshipAndMoodAndRollSuccessPassesBelow20Plus10TimesTheScore() {
        int[] value = {0, 9, 10, 19, 20, 39, 40, 59, 60, 79, 80, 89, 90, 94, 95, 100};
        int[] band = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
        inMenu(() -> {
            for (int i = 0; i < value.length; i++) {
                rel()[0] = (short) (value[i] << 8);
                assertEquals("at " + value[i], band[i], game.call(app, "rollScore", 0, false));
                rig.next = 20 + 10 * band[i] - 1;
                assertTrue((Boolean) game.call(app, "rollSuccess", 0, false));
                rig.next = 20 + 10 * band[i];
                assertTrue(band[i] == 8 || !(Boolean) game.call(app, "rollSuccess", 0, false)); // 8: always
            }
            needs()[3] = 0; // mood: hygiene / 256 - 20
            int[][] moody = {{4, -1}, {5, 0}, {19, 0}, {20, 1}};
            for (int[] m : moody) {
                rel()[0] = (short) (m[0] << 8);
                assertEquals(m[1], game.call(app, "rollScore", 0, true));
            }
            needs()[3] = 5120;
        });
    }

    @Test
    public void changeRelationshipStaysWithin0And100AndAnnouncesOnlyOnTheSocialScreen() {
        inMenu(() -> {
            rel()[0] = 100;
            game.call(app, "changeRelationship", 0, -3840);
            assertEquals(0, rel()[0]);
            rel()[0] = 25000;
            game.call(app, "changeRelationship", 0, 3840);
            assertEquals(25600, rel()[0]);
            rel()[0] = 44 << 8;
            game.call(app, "changeRelationship", 0, 5 << 8);
            assertEquals(11, game.state()); // the menu, no announcement
        });
    }

    /** Runs the body with the game menu open: the lot, its visitors and the clock stand still. */
    static void inMenu(Runnable body) {
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 11 && game.ready(), 3000);
        body.run();
        leave();
    }

    /** Opens the game menu and picks its items along the path. */
    static void menu(int... path) {
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 11 && game.ready(), 3000);
        for (int i : path) {
            pick(i);
        }
    }

    /** Moves the list's selection to item n and picks it; waits for what follows. */
    static void pick(int n) {
        waitFor(game::ready, 3000);
        for (int i = 0; i < 8 && game.getInt("unnamed.MessageDialog.current.selectedIndex") != n; i++) {
            game.press(DOWN);
        }
        assertEquals(n, game.getInt("unnamed.MessageDialog.current.selectedIndex"));
        Object list = game.get("unnamed.MessageDialog.current");
        game.press(FIRE);
        waitFor(() -> game.get("unnamed.MessageDialog.current") != list ? game.ready() : !(Boolean) game.get("unnamed.MessageDialog.busy"), 3000);
    }

    /** Right soft key until the lot shows. */
    static void leave() {
        for (int i = 0; i < 6 && game.state() != 9; i++) {
            game.press(SOFT_RIGHT);
            sleep(100);
        }
        assertEquals(9, game.state());
    }

    /** Neighbour m invited over; returns them standing at their place. */
    static Object visit(int m) {
        game.call(app, "queueAction", m, 39, (short) 1);
        waitFor(() -> members()[m] != null, 3000);
        settle(members()[m]);
        return members()[m];
    }

    /** Waits for the visitor to stand at their place; returns it. */
    static int settle(Object visitor) {
        int m = (Integer) field(visitor, "id", null) - 56;
        waitFor(() -> {
            byte[] at = ((byte[][]) field(app, "slotPositions", null))[slots()[m] - 39];
            return tile(visitor)[0] == at[0] && tile(visitor)[1] == at[1] && !(Boolean) game.call(visitor, "hasPendingAction");
        }, 10000);
        return slots()[m];
    }

    /** Focuses the visitor and fires: the social screen opens, once the sim has walked there. */
    static void enter(Object visitor) {
        calm(game);
        int[] at = tile(visitor);
        lookAt(at[0], at[1]);
        waitFor(() -> focus() == visitor, 2000);
        game.press(FIRE);
        waitFor(() -> game.state() == 12 && game.getInt("root.SimsApp.current.menuAction") == 0 && game.ready(), 15000);
    }

    static void announced(int text, int background) {
        assertEquals(13, game.state());
        assertEquals(game.string(text), game.dialogText());
        waitFor(() -> rgb(1, 60) == background, 1000);
    }

    static void set(Object... nameValue) {
        for (int i = 0; i < nameValue.length; i += 2) {
            field(app, (String) nameValue[i], nameValue[i + 1]);
        }
    }

    static Object[] members() {
        return (Object[]) field(app, "members", null);
    }

    static short[] slots() {
        return (short[]) field(app, "memberSlots", null);
    }

    static short[] rel() {
        return (short[]) field(app, "relationValues", null);
    }

    static short[] needs() {
        return (short[]) field(app, "skillValues", null);
    }
}
