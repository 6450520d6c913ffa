/*
 * Drives the main menu by key presses through GameRunner and reads back the game state, the dialog
 * text and the fields of the current MessageDialog to check what each item opens. The @Before hook
 * returns every test to state 5 with item 0 selected, and restarts the MIDlet when a test left it
 * somewhere else or ended it. NAME_ASCENDING ordering runs the exit test, whose name starts with
 * "when", after all the others. The until helper bounds each wait at 5 s, while a start or restart
 * is given 20 s.
 */
package harness;

import static harness.GameRunner.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and what it opens, pressing keys; every test starts at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * One runner serves every test, so each test begins from whatever the previous one left;
     * atTheMainMenu is what brings it back.
     */
    private static GameRunner game;

    @BeforeClass
    public static void start() {
        game = GameRunner.start();
        // 20 s covers MIDlet startup and the screens shown before the menu.
        waitFor(MenuTest::atMenu, 20000);
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    /** Back at the menu, or a new game there if a test left it elsewhere (or exited). */
    @Before
    public void atTheMainMenu() {
        try {
            // The short wait's AssertionError is the signal that the menu is not up, either
            // because a test left another screen or because the exit test stopped the MIDlet.
            waitFor(() -> game.running() && atMenu(), 3000);
        } catch (AssertionError e) {
            // The MIDlet is restarted rather than navigated back, since the screen a failed test
            // left is unknown.
            game.restart();
            waitFor(MenuTest::atMenu, 20000);
        }
    }

    @Test
    public void upAndDownWrapAndSkipContinueWhileThereIsNoSavedGame() {
        assertEquals(0, selected());
        // From item 0, DOWN lands on 2 because item 1, Continue, is greyed while there is no save.
        move(DOWN, 2); // Continue, greyed, is skipped
        move(UP, 0);
        // UP from item 0 wraps to the last item, 5.
        move(UP, 5); // wraps to Exit
        move(DOWN, 0);
        // A record under "Save Slot 1" makes the game see a saved game, so Continue is no longer
        // greyed and DOWN then selects 1; the finally block puts null back whether or not the
        // checks pass.
        game.putRecord("Save Slot 1", new byte[] {4});
        try {
            game.press(FIRE); // New Game: asks whether to lose the saved game; Back shows the menu again
            // The question about losing the save is shown while the state is still 5, so it is
            // recognised by its text, string 194.
            until(() -> game.state() == 5 && game.ready() && game.string(194).equals(game.dialogText()));
            game.press(SOFT_RIGHT);
            until(MenuTest::atMenu);
            move(DOWN, 1);
            move(UP, 0);
        } finally {
            game.putRecord("Save Slot 1", null);
        }
    }

    @Test
    public void newGameShowsTheIntroThenBackOrSelectToCreateASim() {
        game.press(FIRE);
        // State 6 with string 34 is the intro; Back must return to the menu and not go on to
        // Create a Sim.
        until(() -> game.state() == 6 && game.ready() && game.string(34).equals(game.dialogText()));
        game.press(SOFT_RIGHT);
        until(MenuTest::atMenu);
        game.press(FIRE);
        until(() -> game.state() == 6 && game.ready());
        game.press(SOFT_LEFT);
        // SOFT_LEFT moves on from the intro to state 7, whose title widget shows string 225.
        until(() -> game.state() == 7 && game.ready());
        assertEquals(game.string(225), game.widget(0));
        // The test leaves from Create a Sim with one Back press; the @Before hook deals with
        // wherever that lands.
        game.press(SOFT_RIGHT);
    }

    @Test
    public void soundItemSwitchesOnAndOffAndKeepsItsChoiceOverARestart() {
        // Item 2 reads string 220 with sound in one setting and 222 in the other; the second
        // toggle restores the first setting so later tests start from it.
        assertEquals(game.string(220), item(2));
        move(DOWN, 2);
        game.press(FIRE);
        until(() -> atMenu() && game.string(222).equals(item(2)));
        // A restart proves the choice is stored, not held in memory only.
        game.restart();
        waitFor(MenuTest::atMenu, 20000);
        assertEquals(game.string(222), item(2));
        move(DOWN, 2);
        game.press(FIRE);
        until(() -> atMenu() && game.string(220).equals(item(2)));
    }

    @Test
    public void helpOpensEachOfItsFiveTopicsUnderItsHeader() {
        // DOWN from 0 skips greyed Continue to 2, and a second DOWN reaches Help at 3.
        move(DOWN, 2);
        move(DOWN, 3);
        game.press(FIRE);
        // Each pass reopens the topic list on its first line, so topic i is reached by i DOWN
        // presses; its text is string 29 + i and its header string 206 + i in upper case.
        for (int i = 0; i < 5; i++) {
            until(() -> game.ready() && game.string(206).equals(lines().get(0)));
            assertEquals(game.string(169).toUpperCase(), game.widget(13));
            for (int j = 0; j < i; j++) {
                game.press(DOWN);
            }
            game.press(FIRE);
            int topic = i;
            until(() -> game.ready() && game.string(29 + topic).equals(game.dialogText()));
            assertEquals(game.string(206 + i).toUpperCase(), game.widget(13));
            game.press(SOFT_RIGHT);
        }
        until(() -> game.ready() && game.string(206).equals(lines().get(0)));
        game.press(SOFT_RIGHT);
        until(MenuTest::atMenu);
    }

    @Test
    public void aboutShowsItsTextCopyrightCreditsAndTheVersionInTheJad() throws Exception {
        // substring(15) drops the 15 characters of "MIDlet-Version:" before the value is trimmed.
        String version = Files.readAllLines(Paths.get(GameRunner.JAD)).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        // UP from 0 wraps to Exit at 5, and a second UP reaches About at 4.
        move(UP, 5);
        move(UP, 4);
        game.press(FIRE);
        // Widget 2 holds the version line, so once it is set all three lines can be compared.
        until(() -> game.widget(2) != null);
        assertEquals(game.string(328) + " " + game.string(46), game.widget(0));
        assertEquals(game.string(331), game.widget(1));
        assertEquals("Version " + version, game.widget(2));
        game.press(SOFT_RIGHT);
        until(MenuTest::atMenu);
    }

    @Test
    public void whenAskedToExitNoStaysAndYesEndsTheMidlet() { // runs last: it ends the game
        // On the first pass FIRE takes the default answer, No, and the menu returns; on the
        // second, LEFT first moves to Yes and the MIDlet stops.
        for (boolean yes : new boolean[] {false, true}) {
            move(UP, 5);
            game.press(FIRE);
            until(() -> game.ready() && game.string(196).equals(game.dialogText()));
            if (yes) {
                game.press(LEFT);
            }
            game.press(FIRE);
            until(yes ? () -> !game.running() : MenuTest::atMenu);
        }
    }

    @Test
    public void hidingTheCanvasPausesAndBackReturnsToTheScreenItWasOn() {
        game.press(FIRE);
        until(() -> game.state() == 6 && game.ready());
        Object logo = game.get("root.SimsApp.logoImage");
        Display display = Display.getDisplay(game.midlet());
        Displayable canvas = display.getCurrent();
        // An Alert with no timeout takes the display from the canvas, the way an incoming call
        // would, and stays until the canvas is made current again.
        Alert call = new Alert("Incoming call"); // the phone hides the game
        call.setTimeout(Alert.FOREVER);
        display.setCurrent(call);
        // State 14 is the pause screen, whose widget 17 shows string 327.
        until(() -> game.state() == 14);
        assertEquals(game.string(327), game.widget(17));
        display.setCurrent(canvas);
        // The test waits until the canvas is current again before pressing, so the key reaches the
        // pause screen.
        until(() -> game.current() == canvas);
        game.press(SOFT_RIGHT);
        until(() -> game.state() == 6 && game.ready() && game.string(34).equals(game.dialogText()));
        assertNull(game.widget(17));
        // The same logo object before and after shows the pause did not reload it.
        assertSame(logo, game.get("root.SimsApp.logoImage"));
        game.press(SOFT_RIGHT);
    }

    /** The main menu is up, on its first item, and takes keys. */
    private static boolean atMenu() {
        // State 5 alone also holds during the save question; the first line, string 218, and item
        // 0 selected mark the menu itself.
        return game.state() == 5 && game.ready() && game.string(218).equals(lines().get(0)) && selected() == 0;
    }

    private static List<?> lines() {
        return (List<?>) game.get("unnamed.MessageDialog.current.lines");
    }

    private static String item(int i) {
        return (String) lines().get(i);
    }

    private static int selected() {
        return game.getInt("unnamed.MessageDialog.current.selectedIndex");
    }

    /** Presses a key and checks the item it selects. */
    private static void move(int key, int selects) {
        game.press(key);
        // The selection is read right after the press, with no wait in between.
        assertEquals(selects, selected());
    }

    private static void until(BooleanSupplier condition) {
        waitFor(condition, 5000);
    }
}
