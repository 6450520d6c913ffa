/*
 * Checks the neighbours on the lot that LotTest.start sets up, sharing LotTest's static game, app
 * and map and using its helpers to place the sim, walk, look and read fields. Chance is steered by
 * putting Rigged in place of MediaUtils.random, so a test decides the outcome of the next roll.
 * Before each test aQuietEvening rewrites the household while the game menu is open, so nothing on
 * the lot moves during the writes. Most state is read and written by reflection on SimsApp fields:
 * relationship values are stored as value << 8, a member index is its actor's id minus 56, and a
 * visitor's place is a number from 39 that indexes slotPositions.
 */
package harness;

import static harness.GameRunner.*;
import static harness.LotTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.stream.IntStream;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The neighbours: phone, visitors, parties, the social screen, relationships, jobs, the goal sequence, the night. */
public class SocialTest {
    /** MediaUtils.random; the test sets its next nextInt() (0: every roll succeeds, 99: most fail). */
    static final class Rigged extends Random {
        /**
         * Volatile, so a value written by the test thread is seen by whichever thread calls
         * nextInt.
         */
        volatile int next = -1;

        @Override
        public int nextInt() {
            // The value is taken once: it is reset to -1, so only the first nextInt after a test
            // sets it is rigged, and a negative value means a real draw.
            int n = next;
            next = -1;
            return n >= 0 ? n : super.nextInt();
        }
    }

    static final Rigged rig = new Rigged();

    @BeforeClass
    public static void start() throws Exception {
        LotTest.start();
        // The static field is set on the class, with a null target, before any test runs.
        game.gameClass("unnamed.MediaUtils").getField("random").set(null, rig);
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    /** Monday 20:00, every neighbour met, nobody over, needs full, the tutorial over. */
    @Before
    public void aQuietEvening() {
        // A test may end inside a menu or under a message, so the lot screen comes back first.
        leave();
        calm(game);
        inMenu(() -> {
            // Each of the six member slots that holds a visitor is released through the game.
            IntStream.range(0, 6).filter(m -> members()[m] != null).forEach(m -> game.call(app, "releaseMember", m));
            rels(0, 0, 0, 0, 0, 0);
            // Needs 0 to 5 are set to 5120, which is 20 << 8.
            Arrays.fill(needs(), 0, 6, (short) 5120);
            Arrays.fill((int[]) field(app, "memberTimer", null), 30);
            Arrays.fill((short[]) field(app, "memberState", null), (short) 0);
            ((Vector<?>) field(app, "pendingActions", null)).clear();
            set("knownMembers", 63, "day", 0, "hour", 20, "minute", 0, "roommateSlot", -1, "partnerSlot", -1, "houseLevel", 0,
                    "jobOffer", -1, "currentJob", -1, "pendingVisitor", -1, "commandState", -1, "eventStep", 34, "funds", 700,
                    "alarmTimer", 1000000, "flags", v("flags") & ~0x300);
        });
    }

    /**
     * Rosa works 10 to 18, so at 12 the call changes neither the relationship, 10 << 8, nor the
     * social need, 1000.
     */
    @Test
    public void chatOnThePhoneSaysWhoIsAtWorkOrRollsYesOrNoAndMovesTheRelationshipTheSocialNeedAndTheBubble() {
        set("hour", 12); // Rosa works 10..18
        rels(10);
        needs()[4] = 1000;
        // Household, then the first item twice, ends on the call to Rosa.
        menu(0, 0, 0);
        assertEquals(Arrays.asList("Rosa is at work.", 10 << 8, 1000), Arrays.asList(game.dialogText(), (int) rel()[0], (int) needs()[4]));
        set("hour", 20);
        // Roll 0 succeeds and roll 99 fails. From 10 and 1000, the yes raises the relationship to
        // 11 and the social need to 2024; the no then brings the relationship back to 10 while the
        // need still rises by 1024, to 3048.
        for (int[] o : new int[][] {{0, 11, 0x40D060}, {99, 10, 0xD04040}}) { // {roll, relationship after, bubble}
            pick(0); // back to the household menu
            // The first item again opens the list of neighbours to call, where roll picks Rosa.
            pick(0);
            roll(o[0], 0);
            // The clock starts as the answer shows; the bubble must then vanish between 3/4 and
            // 3/2 of Timing.thoughtDuration later.
            long shown = System.currentTimeMillis(), duration = (Long) game.get("unnamed.Timing.thoughtDuration");
            assertEquals(o[0] == 0 ? "Rosa said yes!" : "Rosa said no.", game.dialogText());
            assertEquals(Arrays.asList(o[1] << 8, o[0] == 0 ? 2024 : 3048), Arrays.asList((int) rel()[0], (int) needs()[4]));
            bubble(o[2]);
            waitFor(() -> game.get("root.SimsApp.thoughtImage") == null, 4000);
            long ms = System.currentTimeMillis() - shown;
            assertTrue(ms + " ms", ms > duration * 3 / 4 && ms < duration * 3 / 2);
        }
    }

    @Test
    public void anInvitedNeighbourComesInAtTheGateThreeAtMostWanderBetweenFreePlacesAndAfterTheirTimeWalkBackAndLeave() {
        // Household, then the invitation list, where item 4 is Tess and roll 0 makes her say yes.
        menu(0, 1);
        roll(0, 4);
        assertEquals("Tess said yes!", game.dialogText());
        leave();
        waitFor(() -> members()[4] != null, 3000);
        Object tess = members()[4];
        // Visitors come in at the gate tile (18, 7), and Tess, first over, takes place 39.
        assertArrayEquals(new int[] {18, 7}, tile(tess));
        assertEquals(39, settle(tess));
        // Rosa and Ben make three visitors, the most allowed at once.
        visit(0);
        visit(1);
        menu(0);
        // With three over, items 1 and 2 of the household menu are greyed.
        assertTrue(list("blockedIndices").containsAll(Arrays.asList(1, 2))); // no more invitations, no party
        leave();
        set("hour", 18, "minute", 59); // Monday 19:00 is Kim's visit, but not with three over
        // Zeroing every memberTimer lets the visitors move; Tess, Rosa and Ben hold 39, 40 and 41,
        // so a change in the sum means one has moved.
        Arrays.fill((int[]) field(app, "memberTimer", null), 0);
        waitFor(() -> slots()[4] + slots()[0] + slots()[1] != 39 + 40 + 41, 6000); // one moves to the first lot's fourth place
        short[] at = slots();
        // The three places must stay different and none may pass 42.
        assertTrue(at[0] != at[1] && at[1] != at[4] && at[0] != at[4] && Math.max(at[0], Math.max(at[1], at[4])) <= 42);
        assertEquals(Arrays.asList(19, -1), Arrays.asList(v("hour"), v("pendingVisitor"))); // the game goes on; no visit
        // Timers go back to 30 so the visitors stay put while settle waits for them.
        Arrays.fill((int[]) field(app, "memberTimer", null), 30);
        for (Object m : new Object[] {tess, members()[0], members()[1]}) {
            settle(m);
        }
        int place = slots()[4];
        ((long[]) field(app, "memberExpire", null))[4] = 1; // their time is up
        goesHome(tess);
        // With Tess gone, two visitors are left; id 60 is hers, 56 + 4.
        assertEquals(2, v("memberCount"));
        assertTrue((Boolean) game.call(app, "isExcluded", 60) && (Boolean) game.call(app, "isExcluded", place)); // gone, place free
    }

    @Test
    public void aPartyInvitesGuestsOneByOneAndWhenPaidTenAGuestTheyArriveInTurn() {
        set("absentBits", (Long) field(app, "absentBits", null) & ~0x20L, "saveFlags", v("saveFlags") & ~0x200, "funds", 15); // villa
        menu(0, 2);
        // Item 6 of this menu starts the party, and its guest list shows string 325 in widget 0.
        assertEquals("Start the party", list("lines").get(6));
        pick(6);
        assertEquals(game.string(325), game.widget(0));
        // Each pick rolls its guest, and the guest is greyed afterwards whether the answer was yes
        // or no.
        for (int[] g : new int[][] {{1, 0}, {3, 99}, {0, 0}}) { // Ben yes, Omar no, Rosa yes
            roll(g[1], g[0]);
            assertEquals(game.string(239 + g[0]) + (g[1] == 0 ? " said yes!" : " said no."), game.widget(0));
            assertTrue(list("blockedIndices").contains(g[0]));
        }
        pick(6);
        // Ben and Rosa at 10 each cost 20, more than the 15 in funds: message string 18, funds
        // unchanged, and the list cleared for a new choice.
        assertEquals(Arrays.asList(game.string(18), 15), Arrays.asList(game.widget(0), v("funds"))); // 20 to pay
        assertEquals(Arrays.asList(), list("blockedIndices")); // the list again, to choose anew
        set("funds", 100);
        roll(0, 1);
        roll(0, 0);
        pick(6);
        // With 100 in funds, Ben and Rosa again cost 20, leaving 80, and the household menu
        // returns.
        assertEquals(Arrays.asList(game.string(170), 80), Arrays.asList(list("lines").get(0), v("funds"))); // back to Household
        leave();
        waitFor(() -> members()[0] != null, 3000); // Rosa first, from the gate
        assertArrayEquals(new int[] {18, 7}, tile(members()[0]));
        waitFor(() -> members()[1] != null, 5000);
        // By the time Ben has arrived, Rosa has left the gate tile.
        assertNotEquals("[18, 7]", Arrays.toString(tile(members()[0])));
        assertArrayEquals(new short[] {47, 48}, Arrays.copyOf(slots(), 2)); // the party places
    }

    @Test
    public void fireOnAVisitorWalksTheSimToThemIntoTheSocialScreenWhereTalkAndActivitiesMoveTheRelationshipAndTheRightKeyLeaves() {
        Object rosa = visit(0), sim = game.get("root.SimsApp.current.sim");
        rels(44);
        place(16, 9);
        // enter walks the sim from (16, 9) to a tile next to Rosa's place at (12, 7), one step
        // away.
        enter(rosa);
        int[] me = tile(sim);
        assertEquals(1, Math.abs(me[0] - 12) + Math.abs(me[1] - 7));
        // At 44, categories 2, 3 and 4 are greyed; the widgets show the sim's first name, Rosa and
        // 44/100, and both actors are turned.
        assertEquals(Arrays.asList(game.string(v("firstNameId")), "Rosa", "44/100", 0x283850, Arrays.asList(2, 3, 4), 0, 3),
                Arrays.asList(game.widget(0), game.widget(1), game.widget(2), rgb(1, 60), list("blockedIndices"),
                        field(sim, "direction", null), field(rosa, "direction", null)));
        needs()[4] = 1000;
        pick(0);
        pick(0); // the weather: Rosa does not care for it
        // The weather costs 2, so 44 becomes 42, and the social need rises from 1000 to 2024.
        assertEquals(Arrays.asList("42/100", 2024), Arrays.asList(game.widget(2), (int) needs()[4]));
        bubble(0xD04040);
        game.press(SOFT_RIGHT); // the talk menu, back to the first
        waitFor(() -> v("menuAction") == 0 && game.ready(), 1000);
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 9, 1000);
        // Leaving the screen gives the sim back the direction held in savedSimDirection and turns
        // Rosa to 2.
        assertEquals(Arrays.asList(v("savedSimDirection"), 2), Arrays.asList(field(sim, "direction", null), field(rosa, "direction", null)));
        enter(rosa);
        pick(1);
        assertEquals(Arrays.asList("Play cards", "Go jogging", "Have a picnic", "Fix the radio", "Dine out", "Do a puzzle"), list("lines"));
        pick(2); // the picnic, she loves: +6, friends
        // 42 + 6 = 48, stored as 48 << 8.
        assertEquals(48 << 8, rel()[0]);
        announced(317, 0x205030);
        assertEquals(0x40C060, rgb(game.getInt("unnamed.Layout.socialIconX") + 5, game.getInt("unnamed.Layout.socialIconY") + 5));
    }

    @Test
    public void romanceAndTheRelationshipChoicesFollowValueAndCoolTableWithTheirAnnouncementsAndSendHomeSendsHome() {
        Object rosa = visit(0);
        rels(69);
        // {category, choice, roll, relationship after, announcement or 0, its background}: hug, move in, stay over, propose, divorce
        for (int[] s : new int[][] {{2, 0, 0, 75, 318, 0x602040}, {4, 0, 0, 85, 0, 0}, {3, 3, 0, 95, 320, 0x302060},
                {4, 2, 0, 100, 319, 0x5A4010}, {4, 3, -1, 60, 321, 0x404040}}) {
            // Each row enters the screen anew, and its category must not be greyed at the current
            // relationship.
            enter(rosa);
            assertFalse(list("blockedIndices").contains(s[0]));
            pick(s[0]);
            // In the last row, -1 leaves the generator unrigged.
            roll(s[2], s[1]);
            assertEquals(s[3] << 8, rel()[0]);
            if (s[4] > 0) {
                announced(s[4], s[5]);
            } else {
                // Moving in has no announcement; Rosa, member 0, becomes the roommate.
                assertEquals(Arrays.asList("Rosa said yes!", 0), Arrays.asList(game.dialogText(), v("roommateSlot")));
            }
            leave();
        }
        assertEquals(Arrays.asList(700 + 750 - 800, -1), Arrays.asList(v("funds"), v("partnerSlot"))); // wedding gift, divorce
        enter(rosa);
        // Item 5 sends Rosa home, and she walks out by the gate.
        pick(5);
        goesHome(rosa);
    }

    @Test
    public void theRelationshipsListShowsEachNeighbourOutOf100GreyedUntilMetWithIconsAndTheirLine() {
        set("knownMembers", 7, "roommateSlot", 1, "partnerSlot", 2);
        rels(60, 50, 80);
        menu(3);
        assertEquals(Arrays.asList("Rosa - 60/100", "Ben - 50/100", "Kim - 80/100", "Omar - 0/100", "Tess - 0/100", "Hugo - 0/100"), list("lines"));
        assertEquals(Arrays.asList(3, 4, 5), list("blockedIndices"));
        int[][] left = (int[][]) game.get("root.SimsApp.relIconPosRight"), right = (int[][]) game.get("root.SimsApp.relIconPos");
        int[] friendOrLove = {0x40C060, 0x40C060, 0xE04070}, roommateOrPartner = {0, 0x4080E0, 0xE0C030};
        for (int m = 0; m < 3; m++) {
            assertEquals(friendOrLove[m], rgb(left[m][0] + 5, left[m][1] + 5));
            // Rosa is neither roommate nor partner, so only Ben and Kim have a right-hand icon to
            // check.
            assertTrue(m == 0 || roommateOrPartner[m] == rgb(right[m][0] + 5, right[m][1] + 5));
        }
        for (int m : new int[] {0, 1, 2, 0}) { // down past the neighbours not met yet, round to Rosa
            // The selected neighbour's name, string 38 + m, shows in widget 0.
            assertEquals(game.string(38 + m), game.widget(0));
            game.press(DOWN);
        }
    }

    @Test
    public void aFriendOffersTheGoalsJobAndHiresOnceTheSkillsAndFriendsSuffice() {
        set("houseLevel", 7); // the technician's job, offered by Omar: 2 friends, mechanical 2, body 1, logic 1
        Object omar = visit(3);
        rels(0, 0, 0, 14);
        talk(omar, 1); // sports: +5, 19
        waitFor(() -> game.state() == 9 && game.ready(), 1000);
        // At 19 the offer comes as soon as the social screen closes, in state 9.
        assertEquals("Job offer: " + game.string(203) + "! See Career in the menu.", game.dialogText());
        talk(omar, 0); // the weather: 24, but nothing else suffices
        // State 12 means the social screen is still up and no job was given: the relationship is
        // 24, but the skills and friends fall short.
        assertEquals(Arrays.asList(12, -1), Arrays.asList(game.state(), v("currentJob")));
        short[] s = needs();
        // Skills are stored as level << 12: mechanical 2, and two others at 1.
        s[7] = 2 << 12;
        s[9] = s[10] = 1 << 12;
        // Rosa and Ben at 45 count as the two friends the job asks for.
        rels(45, 45);
        pick(4); // food
        waitFor(() -> game.state() == 9 && game.ready(), 1000);
        // The technician's job is job 2.
        assertEquals(Arrays.asList("You got the job: " + game.string(203) + "!", 2), Arrays.asList(game.dialogText(), v("currentJob")));
    }

    @Test
    public void fromTheFirstMinutesTheTutorialMessagesFollowAsTheSimEatsAnswersTheDoorAndTalksToRosa() {
        // The game is wound back to step 3, with no neighbour met, the alarm at -1 and goal bit
        // 0x4000 cleared.
        inMenu(() -> set("eventStep", 3, "knownMembers", 0, "alarmTimer", -1, "saveFlags", v("saveFlags") & ~0x4000));
        needs()[0] = 5000; // hunger: one bite fills it
        place(4, 6);
        // Focusing the fridge, object 7, and firing opens its object menu, state 10.
        use(4, 4, 7);
        game.press(FIRE); // eat
        expect(2, 15000);
        expect(217, 1000);
        // Message 217 comes with the house level rising to 1.
        assertEquals(1, v("houseLevel"));
        expect(19, 12000); // Rosa rings, once the alarm is up
        // Rosa's ring marks her met: bit 0 of knownMembers.
        assertEquals(1, v("knownMembers"));
        expect(3, 1000);
        // Object 38 at (19, 5) opens a menu of strings 83 and 213.
        use(19, 5, 38);
        assertEquals(Arrays.asList(game.string(83), game.string(213)), list("lines"));
        game.press(FIRE); // answer the door
        expect(4, 15000); // the sim at the door
        waitFor(() -> members()[0] != null, 2000);
        assertArrayEquals(new int[] {18, 7}, tile(members()[0]));
        talk(members()[0], 4); // food
        expect(5, 1000);
        // Talking about food with Rosa puts objects 8, 10, 18 and 22 on sale.
        assertTrue(((Vector<?>) field(app, "forSale", null)).containsAll(Arrays.asList(8, 10, 18, 22))); // for sale
        expect(217, 1000);
        // A ringing phone sets flags bit 0x10000 and advances pulseFrame.
        waitFor(() -> game.ready() && (v("flags") & 0x10000) != 0 && v("pulseFrame") > 0, 2000); // the phone rings
        expect(24, 1000);
        // The tutorial ends at house level 2 and event step 11.
        assertEquals(Arrays.asList(2, 11), Arrays.asList(v("houseLevel"), v("eventStep")));
    }

    @Test
    public void eachWaitingStepOfTheGoalSequenceGoesOnOnlyOnceItsConditionHoldsAndWeeklyVisitorsRingIfMet() {
        // {step, condition: 0 a goal met (saveFlags 0x4000), 1 the alarm, 2 four friends, 3 stereo and espresso bought; message}
        for (int[] s : new int[][] {{5, 1, 19}, {7, 0, 4}, {11, 0, 217}, {23, 2, 19}, {28, 3, 217}}) {
            // Each step starts with house level step / 2, bits 32 and 33 of absentBits set, the
            // goal bit cleared and three friends at 45, so none of the conditions yet holds.
            inMenu(() -> {
                set("eventStep", s[0], "houseLevel", s[0] / 2, "absentBits", (Long) field(app, "absentBits", null) | 3L << 32,
                        "saveFlags", v("saveFlags") & ~0x4000);
                rels(45, 45, 45);
            });
            // Half a second with no condition met must leave the step unchanged.
            sleep(500);
            assertEquals("step " + s[0], s[0], v("eventStep"));
            inMenu(() -> {
                if (s[1] < 2) {
                    set(s[1] == 0 ? "saveFlags" : "alarmTimer", s[1] == 0 ? v("saveFlags") | 0x4000 : -1);
                } else if (s[1] == 2) {
                    rels(45, 45, 45, 45);
                } else {
                    set("absentBits", (Long) field(app, "absentBits", null) & ~(3L << 32));
                }
            });
            // Meeting the condition moves the sequence on by one step.
            waitFor(() -> game.ready() && v("eventStep") == s[0] + 1, 2000);
            // The level rises by one only with message 217: step 11, for example, starts at level
            // 5 and ends at 6.
            assertEquals(Arrays.asList(game.string(s[2]), s[0] / 2 + (s[2] == 217 ? 1 : 0)), Arrays.asList(game.dialogText(), v("houseLevel")));
            calm(game);
        }
        // 63 & ~4 = 59 leaves Kim, bit 2, unmet, so no ring comes; with 63 she rings with string
        // 19 and pendingVisitor becomes 2.
        for (int met : new int[] {63 & ~4, 63}) { // Monday 19:00: Kim
            inMenu(() -> set("eventStep", 34, "knownMembers", met, "pendingVisitor", -1, "day", 0, "hour", 18, "minute", 59));
            sleep(1500);
            assertEquals(met == 63, game.ready() && game.string(19).equals(game.dialogText()) && v("pendingVisitor") == 2);
        }
    }

    @Test
    public void theRoommateStaysAt2amWhenGuestsGoAndEveryRelationshipFallsByOneThenLeavesForWorkAndComesBackAfter() {
        Object rosa = visit(0), ben = visit(1); // Ben works 8..16
        inMenu(() -> {
            set("roommateSlot", 1, "day", 1, "hour", 1, "minute", 59);
            rels(10, 0, 30);
            ((byte[][]) field(app, "relationGrid", null))[4][0] = 3; // food talked about with Rosa three times today
        });
        waitFor(() -> game.ready() && game.string(14).equals(game.dialogText()), 2500);
        // Each relationship above 0 falls by one, 10 to 9 and 30 to 29, and Ben's 0 stays 0.
        assertArrayEquals(new short[] {9 << 8, 0, 29 << 8, 0, 0, 0}, rel());
        assertEquals(0, ((byte[][]) field(app, "relationGrid", null))[4][0]);
        calm(game);
        // Rosa, a guest, goes home, while Ben, the roommate, stays.
        goesHome(rosa);
        assertNotNull(members()[1]);
        inMenu(() -> set("hour", 7, "minute", 59, "eventHour", 0)); // no visitor at the door (the 2am roll) to pause the game
        // At 8:00 Ben leaves for work, and no action remains queued for him.
        goesHome(ben);
        sleep(1500);
        assertTrue(((Vector<?>) field(app, "pendingActions", null)).isEmpty() && members()[1] == null);
        // At 16:00 his shift ends and he comes back in at the gate.
        inMenu(() -> set("hour", 15, "minute", 59));
        waitFor(() -> members()[1] != null, 5000);
        assertArrayEquals(new int[] {18, 7}, tile(members()[1]));
    }

    @Test
    public void rollScoreBandsRelationshipAndMoodRollSuccessPassesBelow20Plus10TimesItAndChangeRelationshipStaysIn0To100() {
        // Pairs of relationship and expected rollScore, at both edges of every band.
        int[][] bands = {{0, 1}, {9, 1}, {10, 2}, {19, 2}, {20, 3}, {39, 3}, {40, 4}, {59, 4}, {60, 5}, {79, 5}, {80, 6}, {89, 6},
                {90, 7}, {94, 7}, {95, 8}, {100, 8}};
        inMenu(() -> {
            for (int[] b : bands) {
                rels(b[0]);
                assertEquals("at " + b[0], b[1], game.call(app, "rollScore", 0, false));
                // The score sets the pass line at 20 + 10 × score: at relationship 40, score 4, a
                // draw of 59 passes and 60 fails, while score 8 passes both.
                rig.next = 20 + 10 * b[1] - 1;
                assertTrue((Boolean) game.call(app, "rollSuccess", 0, false));
                rig.next = 20 + 10 * b[1];
                assertTrue(b[1] == 8 || !(Boolean) game.call(app, "rollSuccess", 0, false)); // 8: always
            }
            needs()[3] = 0; // mood: hygiene / 256 - 20
            // With hygiene at 0 the mood term lowers the score: relationship 4 gives -1, and 20
            // gives 1.
            for (int[] m : new int[][] {{4, -1}, {5, 0}, {19, 0}, {20, 1}}) {
                rels(m[0]);
                assertEquals(m[1], game.call(app, "rollScore", 0, true));
            }
            // The value is kept between 0 and 100 << 8: 100 - 3840 gives 0, 25000 + 3840 gives
            // 25600, and 44 << 8 + 5 << 8 gives 49 << 8.
            for (int[] c : new int[][] {{100, -3840, 0}, {25000, 3840, 25600}, {44 << 8, 5 << 8, 49 << 8}}) { // before, change, after
                rel()[0] = (short) c[0];
                game.call(app, "changeRelationship", 0, c[1]);
                assertEquals(c[2], rel()[0]);
            }
            assertEquals(11, game.state()); // a new friend, but off the social screen: no announcement
        });
    }

    /** Runs the body with the game menu open: the lot, its visitors and the clock stand still. */
    static void inMenu(Runnable body) {
        menu();
        body.run();
        leave();
    }

    static void menu(int... path) {
        // SOFT_RIGHT on the lot opens the game menu, state 11.
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 11 && game.ready(), 3000);
        for (int i : path) {
            pick(i);
        }
    }

    /** Moves the list's selection to item n and picks it; waits for what follows. */
    static void pick(int n) {
        waitFor(game::ready, 3000);
        // At most 8 DOWN presses; the list's wrap brings any item round within that.
        for (int i = 0; i < 8 && game.getInt("unnamed.MessageDialog.current.selectedIndex") != n; i++) {
            game.press(DOWN);
        }
        assertEquals(n, game.getInt("unnamed.MessageDialog.current.selectedIndex"));
        Object list = game.get("unnamed.MessageDialog.current");
        game.press(FIRE);
        // When a new dialog replaces the list, the wait is for it to take keys; when the same list
        // stays, the wait is for any message to clear.
        waitFor(() -> game.get("unnamed.MessageDialog.current") != list ? game.ready() : !(Boolean) game.get("unnamed.MessageDialog.busy"), 3000);
    }

    static void leave() {
        // Up to six Back presses, 100 ms apart, climb out of nested menus to the lot, state 9.
        for (int i = 0; i < 6 && game.state() != 9; i++) {
            game.press(SOFT_RIGHT);
            sleep(100);
        }
        assertEquals(9, game.state());
    }

    static void use(int x, int y, int id) {
        lookAt(x, y);
        // Firing only once the object with this id has the focus opens that object's menu, state
        // 10.
        waitFor(() -> focus() == game.call(map, "getObjectById", id), 2000);
        game.press(FIRE);
        waitFor(() -> game.state() == 10 && game.ready(), 2000);
    }

    static Object visit(int m) {
        // An action is queued for member m, who then has up to 8 s to arrive on the lot.
        game.call(app, "queueAction", m, 39, (short) 1);
        waitFor(() -> members()[m] != null, 8000);
        settle(members()[m]);
        return members()[m];
    }

    /** Waits for the visitor to stand at their place, turned; returns the place. */
    static int settle(Object visitor) {
        // A visitor's member index is its actor id minus 56.
        int m = (Integer) field(visitor, "id", null) - 56;
        waitFor(() -> {
            // slotPositions row place - 39 holds the x and y of the place's tile.
            byte[] at = ((byte[][]) field(app, "slotPositions", null))[slots()[m] - 39];
            return tile(visitor)[0] == at[0] && tile(visitor)[1] == at[1] && !(Boolean) game.call(visitor, "hasPendingAction");
        }, 10000);
        return slots()[m];
    }

    /** The visitor walks to the gate, a step at a time, and leaves the lot. */
    static void goesHome(Object visitor) {
        walk(visitor, 18, 7, 15000);
        waitFor(() -> members()[(Integer) field(visitor, "id", null) - 56] == null, 2000);
    }

    /** Focuses the visitor and fires: the social screen opens, once the sim has walked there. */
    static void enter(Object visitor) {
        calm(game);
        settle(visitor);
        lookAt(tile(visitor)[0], tile(visitor)[1]);
        waitFor(() -> focus() == visitor, 2000);
        game.press(FIRE);
        // The 15 s leave time for the sim's walk to the visitor before the screen opens.
        waitFor(() -> game.state() == 12 && v("menuAction") == 0 && game.ready(), 15000);
    }

    static void expect(int id, long ms) {
        // Polls every 20 ms; on a timeout the message names the text showing, and FIRE then
        // dismisses the expected one.
        for (long end = System.currentTimeMillis() + ms; !(game.ready() && game.string(id).equals(game.dialogText())); sleep(20)) {
            assertTrue("waiting for " + id + ", showing " + game.dialogText(), System.currentTimeMillis() < end);
        }
        game.press(FIRE);
    }

    static void announced(int text, int background) {
        // Announcements are state 13, with their background read at (1, 60).
        assertEquals(Arrays.asList(13, game.string(text)), Arrays.asList(game.state(), game.dialogText()));
        waitFor(() -> rgb(1, 60) == background, 1000);
    }

    static void bubble(int colour) {
        // The bubble's colour is read at (15, 12) inside the thought image, once it is shown.
        waitFor(() -> game.get("root.SimsApp.thoughtImage") != null
                && rgb(game.getInt("root.SimsApp.thoughtX") + 15, game.getInt("root.SimsApp.thoughtY") + 12) == colour, 1000);
    }

    static void set(Object... nameValue) {
        for (int i = 0; i < nameValue.length; i += 2) {
            // Pairs of field name and value; a null value would only read the field.
            field(app, (String) nameValue[i], nameValue[i + 1]);
        }
    }

    static void rels(int... values) {
        for (int m = 0; m < values.length; m++) {
            // 100 << 8 = 25600 still fits in a short.
            rel()[m] = (short) (values[m] << 8);
        }
    }

    /**
     * The rigged value is used by the roll that picking the item starts.
     */
    static void roll(int next, int item) { rig.next = next; pick(item); }
    /**
     * The social screen's first item is talk, followed by the topic.
     */
    static void talk(Object visitor, int topic) { enter(visitor); pick(0); pick(topic); }
    static int v(String name) { return game.getInt("root.SimsApp.current." + name); }
    static Vector<?> list(String name) { return (Vector<?>) game.get("unnamed.MessageDialog.current." + name); }
    static Object[] members() { return (Object[]) field(app, "members", null); }
    static short[] slots() { return (short[]) field(app, "memberSlots", null); }
    static short[] rel() { return (short[]) field(app, "relationValues", null); }
    static short[] needs() { return (short[]) field(app, "stats", null); }
}
