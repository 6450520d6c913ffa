/*
 * Tests the in-game menu on one shared game run: mostly by pressing keys and waiting for dialog
 * text, then by calling the game's own save, load and buy methods through reflection. Each test
 * begins on the lot through the @Before step, which closes a leftover menu and, off the lot,
 * continues the save or starts a new game. That step also hands the runner, the app and the map to
 * LotTest's static helpers. Tests set game fields directly to build a case and reset several
 * afterwards, since later tests share the state. The cheat test swaps the runner for one started
 * from the shipped JAD.
 */
package harness;

import static harness.GameRunner.*;
import static harness.LotTest.calm;
import static harness.LotTest.field;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game menu and what it opens, the saved game and the cheat keys: through keys, then their rules. */
public class GameMenuTest {
    /**
     * Not final: the cheat test closes it and starts another, which the tests after it use.
     */
    static GameRunner game;
    /**
     * The running SimsApp, read again after each restart, since a new MIDlet brings a new object.
     */
    static Object app;
    /**
     * The fields that must survive a save and a restart; values() joins them into one string to
     * compare.
     */
    static final String[] SAVED = {"funds", "currentJob", "jobOffer", "knownMembers", "day", "hour", "houseLevel",
        "thoughtSlots", "relationValues"};

    @BeforeClass
    public static void start() {
        game = GameRunner.start(CHEAT_JAD);
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    /** On the lot, no message up: from the main menu by Continue, or by a new game when there is no save. */
    @Before
    public void onTheLot() {
        // A menu left open by a failed test, state 11, would otherwise keep the game off the lot.
        closeMenu();
        if (game.state() != 9) {
            waitFor(() -> game.state() == 5 && game.ready(), 20000);
            // Entry 1 of the main menu continues the save; a new game is made only when no save
            // exists.
            if (game.record("Save Slot 1") != null) {
                choose(1);
            } else {
                LotTest.createASim(game).press(FIRE);
            }
            waitFor(() -> game.state() == 9, 10000);
        }
        calm(game);
        // LotTest's helpers, such as lookAt, act on its static game, app and map, so these must
        // point at this runner.
        LotTest.game = game;
        app = LotTest.app = game.get("root.SimsApp.current");
        LotTest.map = game.get("unnamed.IsoMap.instance");
    }

    @Test
    public void theRightSoftKeyOpensTheMenuGreyingHouseholdDuringAnActionAndFriendsUntilANeighbourIsMet() {
        field(app, "knownMembers", 0);
        // With no neighbour known, only entry 3 is greyed, and the list is strings 163 to 169.
        assertEquals(Arrays.asList(3), openMenu());
        assertEquals(game.string(227).toUpperCase(), game.widget(13));
        assertEquals(IntStream.range(163, 170).mapToObj(game::string).collect(Collectors.toList()), lines());
        closeMenu();
        LotTest.lookAt(4, 4); // the fridge: Eat
        game.press(FIRE);
        waitFor(() -> game.state() == 10 && game.ready(), 2000);
        game.press(FIRE);
        // Waits for this bit of SimsApp.flags, so the menu opens while the action is under way.
        waitFor(() -> (game.getInt("root.SimsApp.current.flags") & 0x2000000) != 0, 2000);
        field(app, "knownMembers", 1); // Rosa met
        // Now entry 0 is greyed instead: Household is blocked during the action, and Friends opens
        // once knownMembers is 1.
        assertEquals(Arrays.asList(0), openMenu());
        // Ends the action and clears knownMembers, so later tests find the lot idle and no one
        // met.
        game.call(app, "finishAction", true, true);
        field(app, "knownMembers", 0);
    }

    @Test
    public void anUpgradeIsBoughtOnlyWithTheMoneyAndMovesTheSimToTheNextLotWithItsItems() {
        field(app, "forSale", new Vector<>(Arrays.asList(3)));
        for (int i = 0; i < 3; i++) { // yes without the money, no, yes
            field(app, "funds", i == 0 ? 749 : 1000);
            household(3);
            assertEquals(Arrays.asList(game.string(119)), lines());
            assertEquals("Price: 750", game.widget(0));
            // Funds of 749 are one short of 750: the first yes gives message 28, the no gives 27,
            // and the second yes, with 1000, gives 10.
            answer(i != 1, new int[] {28, 27, 10}[i]);
        }
        // 1000 - 750 = 250 after the one paid purchase.
        assertEquals(250, game.getInt("root.SimsApp.current.funds"));
        household(4); // the dining table comes with the cottage
        assertEquals(Arrays.asList(game.string(141)), lines());
    }

    @Test
    public void anItemIsBoughtAtThePriceShownAndAppearsOnTheLotAndLeavesTheWishes() {
        field(app, "forSale", new Vector<>(Arrays.asList(8, 10, 18, 22)));
        field(app, "funds", 700);
        // Buying item 22 must turn the first wish to -1 and leave the other two.
        short[] wishes = (short[]) field(app, "thoughtSlots", new short[] {301, 293, 310});
        household(4);
        assertEquals(Arrays.asList("Stove", "Coffee maker", "Alarm clock", "Bathtub"), lines());
        // The price widget follows the selection, one DOWN per item: 200, 80, 40, then 300 for the
        // bathtub.
        for (int price : new int[] {200, 80, 40, 300}) {
            waitFor(() -> ("Price: " + price).equals(game.widget(0)), 2000);
            game.press(DOWN);
        }
        select(3);
        // No leaves funds at 700 and shows message 25; the list is then opened again for the yes.
        answer(false, 25);
        household(4);
        select(3);
        answer(true, 9);
        // 700 - 300 = 400.
        assertEquals(400, game.getInt("root.SimsApp.current.funds"));
        assertArrayEquals(new short[] {-1, 293, 310}, wishes);
        assertTrue((Boolean) field(game.call(LotTest.map, "getObjectById", 22), "shown", null));
        assertFalse((Boolean) game.call(app, "isExcluded", 22)); // focusable
    }

    @Test
    public void goalsShowTheHouseGoalAndTheWishesOrNone() {
        openMenu();
        for (int level : new int[] {0, 15}) { // none at level 15, with no wish
            field(app, "houseLevel", level);
            field(app, "thoughtSlots", level == 0 ? new short[] {298, -1, 310} : new short[] {-1, -1, -1});
            choose(1);
            waitFor(GameMenuTest::shown, 2000);
            // At level 0, widget 0 is string 86 and the two wishes follow, the -1 slot skipped; at
            // level 15 with no wish, only string 214 shows.
            assertArrayEquals(level == 0 ? new String[] {game.string(86), game.string(298), game.string(310), null}
                    : new String[] {game.string(214), null, null, null}, widgets(4));
            game.press(SOFT_RIGHT);
        }
        // Resets houseLevel for the tests that follow.
        field(app, "houseLevel", 0);
    }

    @Test
    public void careerShowsTheJobItsHoursAndPayAndTheOfferWithWhatItAsksOrNone() {
        openMenu();
        for (int job : new int[] {3, -1}) {
            field(app, "currentJob", job);
            field(app, "jobOffer", job < 0 ? -1 : 4);
            choose(2);
            waitFor(GameMenuTest::shown, 2000);
            // With no job, both rows read None in five widgets; with job 3 and offer 4, the page
            // fills fourteen, the last its title.
            assertArrayEquals(job < 0 ? new String[] {"Current job", "None", "Job offer", "None", null}
                    : new String[] {"Current job", "Manager", "10am-6pm", "Pay: 750", "Job offer", "Tycoon", "11am-5pm",
                            "Pay: 1200", "Requirements", "Mechanical 3", "Charisma 4", "Logic 4", "Friends 5", "CAREER"},
                    widgets(job < 0 ? 5 : 14));
            for (int i = 9; job > 0 && i < 13; i++) { // two rows of two
                // Widgets 9 and 10 sit at y 139, widgets 11 and 12 at y 151.
                assertEquals(i < 11 ? 139 : 151, field(((Object[]) field(app, "widgets", null))[i], "posY", null));
            }
            game.press(SOFT_RIGHT);
        }
    }

    @Test
    public void skillsShowTheirLevelOutOfFiveAndEachOnesHelpAsTheSelectionMoves() {
        openMenu();
        short[] skills = (short[]) field(app, "stats", null);
        // Skills are stats 6 to 10, each a level shifted left by 12 plus a fraction: (1 << 12) +
        // 80 reads 1.25/5, (4 << 12) + 319 reads 4.99/5, and 20480, which is 5 << 12, reads
        // 5.00/5.
        System.arraycopy(new short[] {0, (1 << 12) + 80, (2 << 12) + 160, (4 << 12) + 319, 20480}, 0, skills, 6, 5);
        choose(4);
        waitFor(() -> game.ready(), 2000);
        assertEquals(Arrays.asList("Cooking - 0.00/5", "Mechanical - 1.25/5", "Charisma - 2.50/5", "Body - 4.99/5",
                "Logic - 5.00/5"), lines());
        for (int i = 0; i < 5; i++) {
            int help = 183 + i;
            // Help strings 183 to 187 follow the selection, one per skill.
            waitFor(() -> game.string(help).equals(game.widget(0)), 2000);
            game.press(DOWN);
        }
        // Resets the five skills to 0 for the tests that follow.
        Arrays.fill(skills, 6, 11, (short) 0);
    }

    @Test
    public void optionsSwitchSoundShowTheControlsSaveAndQuitSendsTheVisitorsAway() {
        openMenu();
        choose(5);
        for (int on : new int[] {1, 0}) { // kept in GameOptions, as the main menu's item
            key(FIRE);
            // After the first press the first line turns to string 222 and the stored byte to 1,
            // after the second to 220 and 0.
            waitFor(() -> game.ready() && game.string(on == 1 ? 222 : 220).equals(lines().get(0)), 15000);
            assertArrayEquals(new byte[] {(byte) on}, game.record("GameOptions"));
        }
        choose(1);
        waitFor(() -> message(326) && "CONTROLS".equals(game.widget(13)), 2000);
        back();
        game.storageFull(true); // a save that cannot be written is not said to be saved
        choose(2);
        waitFor(() -> message(192), 2000);
        // With storage full, yes gives message 341; once freed, the same save gives 193 and writes
        // the slot.
        answer(true, 341);
        game.storageFull(false);
        back();
        choose(2);
        waitFor(() -> message(192), 2000);
        answer(true, 193);
        assertEquals(4, game.record("Save Slot 1")[0]);
        back();
        game.call(app, "addMember", 0, 39); // Rosa comes over
        choose(3);
        waitFor(() -> message(196), 2000);
        // LEFT moves to yes, as in answer, so the game quits to the main menu.
        game.press(LEFT);
        game.press(FIRE);
        waitFor(() -> game.state() == 5 && game.ready() && game.string(218).equals(lines().get(0)), 3000);
        // After the quit, the visitor is no longer counted as a member.
        assertEquals(0, game.getInt("root.SimsApp.current.memberCount"));
    }

    @Test
    public void continueAfterARestartBringsBackTheSavedGameAndADamagedSaveIsDeletedAndGreysIt() {
        openMenu(); // then a game to save, on a Saturday (no work to miss) and on the cottage's lot
        for (Object[] f : new Object[][] {{"funds", 4321}, {"currentJob", 1}, {"jobOffer", 2}, {"knownMembers", 3},
                {"simLook", 3}, {"day", 5}, {"hour", 14}, {"minute", 10}, {"thoughtSlots", new short[] {301, 293, 310}},
                {"stats", new short[] {5000, 5000, 5000, 5000, 5000, 5000, 100, 8272, 0, 4096, 0}},
                {"relationValues", new short[] {0, 5000, 0, 0, 0, 0}}, {"absentBits", (Long) field(app, "absentBits", null) & ~8L}}) {
            // Sets each pair's field; absentBits keeps its other bits and clears only bit 3.
            field(app, (String) f[0], f[1]);
        }
        game.call(app, "saveGame");
        String saved = values(SAVED);
        // The first six stats drift once on the lot, so they are compared within 100, while the
        // five skills must match exactly.
        short[] skills = ((short[]) field(app, "stats", null)).clone();
        // restart keeps the RecordStores, so Continue reads this save.
        game.restart();
        waitFor(() -> game.state() == 5 && game.ready(), 20000);
        choose(1);
        waitFor(() -> game.state() == 9, 10000);
        app = game.get("root.SimsApp.current");
        assertEquals(saved, values(SAVED));
        assertEquals(21, game.getInt("unnamed.IsoMap.instance.height")); // the cottage's lot
        assertEquals(800392, game.getInt("root.SimsApp.current.sim.resourceId")); // look 3
        for (int i = 0; i < 11; i++) { // the needs fall a little once on the lot
            assertEquals(skills[i], ((short[]) field(app, "stats", null))[i], i < 6 ? 100 : 0);
        }
        game.putRecord("Save Slot 1", new byte[] {4, 0, 0}); // damaged
        game.restart();
        waitFor(() -> game.state() == 5 && game.ready(), 20000);
        choose(1);
        // Continue on the damaged slot shows message 195 and deletes the slot.
        waitFor(() -> message(195), 3000);
        assertNull(game.record("Save Slot 1"));
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 5 && game.ready() && game.string(218).equals(lines().get(0)), 3000);
        // Back on the main menu, Continue (entry 1) is greyed, since no save remains.
        assertEquals(Arrays.asList(1), field(game.get("unnamed.MessageDialog.current"), "blockedIndices", null));
    }

    @Test
    public void withJumpCheatPoundGivesAMillionAndTopSkillsAndStarSkipsTimeAheadWithTheShippedJadNeither() {
        // Pass 0 runs the cheat build and pass 1 the shipped JAD, after the restart below; each
        // pass reads funds and stats anew.
        for (int jad = 0; jad < 2; jad++) {
            int funds = game.getInt("root.SimsApp.current.funds");
            short[] skills = (short[]) field(app, "stats", null), before = skills.clone();
            field(app, "alarmTimer", 100000);
            game.press(POUND);
            game.press(STAR);
            sleep(100);
            // The cheat sets funds to 1000000 and each skill to 20480; the shipped build changes
            // neither.
            assertEquals(jad == 0 ? 1000000 : funds, game.getInt("root.SimsApp.current.funds"));
            assertArrayEquals(jad == 0 ? new short[] {20480, 20480, 20480, 20480, 20480} : Arrays.copyOfRange(before, 6, 11),
                    Arrays.copyOfRange(skills, 6, 11));
            int timer = game.getInt("root.SimsApp.current.alarmTimer"); // down 20 s at once, or about 2 x 0.5 s
            assertTrue(timer + " ms", jad == 0 ? timer < 80000 : timer > 90000);
            if (jad == 0) {
                game.close();
                game = GameRunner.start(JAD); // the later tests run it
                // Puts the new runner on the lot and hands it to LotTest, as the @Before step
                // does.
                onTheLot();
            }
        }
    }

    @Test
    public void loadGameBringsBackEverySavedFieldAndRefusesARecordCutShort() {
        openMenu(); // the lot stands still
        game.call(app, "saveGame");
        // The current save, put back at the end.
        byte[] before = game.record("Save Slot 1");
        String[] fields = {"saveFlags", "knownMembers", "day", "hour", "minute", "funds", "houseLevel", "currentJob",
                "jobOffer", "lastDay", "firstNameId", "surnameId", "simLook", "partnerSlot", "roommateSlot",
                "starvingCycles", "fireCycles", "eventStep", "absentBits", "relationGrid", "thoughtSlots", "stats", "relationValues",
                "memberExpire", "forSale"};
        for (int i = 0; i < fields.length; i++) { // a value of its own in each (saveFlags without sound, GameOptions')
            Object v = field(app, fields[i], null);
            // Integers get 101 + i, longs 0x123456789AB shifted left by i, forSale the items 4, 27
            // and 30, and arrays a fill from seed i.
            field(app, fields[i], v instanceof Integer ? 101 + i : v instanceof Long ? 0x123456789ABL << i
                    : v instanceof Vector ? new Vector<>(Arrays.asList(4, 27, 30)) : fill(v, i));
        }
        String saved = values(fields);
        game.call(app, "saveGame");
        byte[] record = game.record("Save Slot 1");
        game.call(app, "initGameVariables"); // as on the main menu
        // The reset must change the values, or the load below would prove nothing.
        assertNotEquals(saved, values(fields));
        assertTrue((Boolean) game.call(app, "loadGame"));
        assertEquals(saved, values(fields));
        game.putRecord("Save Slot 1", Arrays.copyOf(record, record.length / 2));
        // A record cut to half its length must make loadGame return false.
        assertFalse((Boolean) game.call(app, "loadGame"));
        game.putRecord("Save Slot 1", before); // the game as it was
        assertTrue((Boolean) game.call(app, "loadGame"));
        // Deletes the slot, so no save remains.
        game.putRecord("Save Slot 1", null);
    }

    /**
     * Writes into the array in place and returns it: bytes get seed * 7 + j, shorts seed * 300 - j
     * * 77, longs seed * 1000000007 + j, and any other element is taken as an inner array and
     * filled from seed + j; for seed 2, a short[] becomes 600, 523, 446 and so on.
     */
    private static Object fill(Object array, int seed) {
        for (int j = 0; j < Array.getLength(array); j++) {
            Object e = Array.get(array, j);
            Array.set(array, j, e instanceof Byte ? (byte) (seed * 7 + j) : e instanceof Short ? (short) (seed * 300 - j * 77)
                    : e instanceof Long ? seed * 1000000007L + j : fill(e, seed + j));
        }
        return array;
    }

    @Test
    public void buyItemTakesTheWholePriceOrNothingAndAnUpgradeLoadsTheNextLotWithTheSimWithoutTheVisitors() {
        openMenu(); // the lot stands still
        field(app, "forSale", new Vector<>(Arrays.asList(3, 4)));
        // Sets bits 3 to 6 of absentBits.
        field(app, "absentBits", (Long) field(app, "absentBits", null) | 0x78L);
        game.call(app, "loadHouse"); // the first lot
        // A visitor on the first lot, which a paid upgrade must leave behind.
        game.call(app, "addMember", 2, 40);
        for (int[] buy : new int[][] {{3, 749}, {3, 750}, {4, 1500}}) { // the cottage's price is 750, the family home's 1500
            field(app, "funds", buy[1]);
            boolean paid = buy[1] != 749;
            assertEquals(paid, game.call(app, "buyItem", buy[0]));
            assertEquals(paid ? 0 : 749, field(app, "funds", null));
            assertEquals(!paid, game.call(app, "isExcluded", buy[0])); // its bit: not bought
            int lot = paid ? buy[0] - 2 : 0;
            // Item 3 at 749 fails, leaving funds, lot 0 and the visitor; at 750 it takes all the
            // funds and moves to lot 1, then item 4 at 1500 to lot 2, so the lot is the item minus
            // 2 and the map height 20 plus the lot.
            assertEquals(lot, field(app, "lotIndex", null));
            assertEquals(20 + lot, game.getInt("unnamed.IsoMap.instance.height")); // lot 34560 + lotIndex
            assertTrue(((Vector<?>) game.get("unnamed.IsoMap.instance.actors")).contains(game.get("root.SimsApp.current.sim")));
            assertEquals(paid ? 0 : 1, field(app, "memberCount", null));
        }
        assertEquals(Arrays.asList(25, 27, 30), field(app, "forSale", null)); // the items of both
        game.call(app, "loadHouse"); // as Continue does
        // loadHouse now loads lot 2, the last one bought.
        assertEquals(2, field(app, "lotIndex", null));
    }

    /** Opens the game menu from the lot; gives its greyed entries. */
    private static List<?> openMenu() {
        calm(game);
        game.press(SOFT_RIGHT);
        waitFor(() -> game.state() == 11 && game.ready() && game.string(163).equals(lines().get(0)), 3000);
        return (List<?>) field(game.get("unnamed.MessageDialog.current"), "blockedIndices", null);
    }

    /** Household, then entry 3 (Buy upgrade) or 4 (Buy item), from the lot or from a message under Household. */
    private static void household(int entry) {
        // From the lot, the menu opens on Household (entry 0); from a message under Household,
        // FIRE returns to that list, whose first line is string 170.
        if (game.state() == 9) {
            openMenu();
            choose(0);
        } else {
            key(FIRE);
        }
        waitFor(() -> game.ready() && game.string(170).equals(lines().get(0)), 2000);
        choose(entry);
        // The page title in widget 13 is string 170 + entry, upper-cased: entry 4 waits for string
        // 174.
        waitFor(() -> game.ready() && game.widget(13).equals(game.string(170 + entry).toUpperCase()), 2000);
    }

    /** Fire on the selected entry, asked "Buy it?" (or an other question): yes or no, then the message it gives. */
    private static void answer(boolean yes, int text) {
        // Empty dialog text means the list is up with no question yet, so FIRE on the entry asks
        // message 176.
        if (game.dialogText().isEmpty()) {
            key(FIRE);
            waitFor(() -> message(176), 2000);
        }
        if (yes) {
            // LEFT moves the answer from no to yes; FIRE alone answers no.
            game.press(LEFT);
        }
        game.press(FIRE);
        waitFor(() -> message(text), 5000);
    }

    private static void closeMenu() {
        // Presses Back while the menu, state 11, stays up, with 150 ms for each press to take
        // effect.
        while (game.state() == 11) {
            game.press(SOFT_RIGHT);
            sleep(150);
        }
    }

    private static void key(int key) {
        // A key pressed before the dialog is ready would be skipped in its first frame.
        waitFor(() -> game.ready(), 3000);
        game.press(key);
    }

    private static void choose(int entry) {
        select(entry);
        key(FIRE);
    }

    private static void select(int i) {
        waitFor(() -> game.ready(), 3000);
        // Stops once the index matches, after at most eight DOWN presses.
        for (int n = 0; n < 8 && game.getInt("unnamed.MessageDialog.current.selectedIndex") != i; n++) {
            game.press(DOWN);
        }
    }

    private static boolean message(int text) {
        return game.ready() && game.string(text).equals(game.dialogText());
    }

    private static void back() {
        game.press(SOFT_RIGHT);
        // The options list is back once its third line is string 189.
        waitFor(() -> game.ready() && game.string(189).equals(lines().get(2)), 2000);
    }

    private static boolean shown() {
        return game.widget(14) == null && game.widget(15) != null;
    }

    private static List<?> lines() {
        return (List<?>) game.get("unnamed.MessageDialog.current.lines");
    }

    private static String[] widgets(int count) {
        return IntStream.range(0, count).mapToObj(game::widget).toArray(String[]::new);
    }

    private static String values(String... fields) {
        // deepToString prints arrays by content, so two calls compare equal when every field holds
        // the same values.
        return Arrays.deepToString(Arrays.stream(fields).map(f -> field(app, f, null)).toArray());
    }
}
