/*
 * Drives the Create a Sim screen of one game, started once for the class, through its four rows by
 * key presses, and checks the game's fields and pixels of the screen. Tests run in name order, so
 * whenSelectedItShowsLoadingThenTheLot, which leaves the screen for the lot, comes last.
 * backReturnsToTheMainMenu runs second, and the @Before step re-enters the screen whenever the
 * game sits at state 5, where Back ends. Each test then starts on row 0 with the man chosen.
 */
package harness;

import static harness.GameRunner.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Create a Sim: its gender, look, surname and first name rows, Back, and Select to the lot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreateASimTest {
    /**
     * Shared by every test, so each one begins on whatever screen the previous test left.
     */
    private static GameRunner game;

    @BeforeClass
    public static void start() {
        game = LotTest.createASim(GameRunner.start());
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    /** On the first row, a man; through New Game again after Back. */
    @Before
    public void onTheFirstRow() {
        // State 5 is where Back leaves the game, so createASim walks back into this screen.
        if (game.state() == 5) {
            LotTest.createASim(game);
        }
        // Presses UP until the selection reaches row 0, from whichever row the previous test ended
        // on.
        while (game.getInt("unnamed.MessageDialog.current.selectedIndex") != 0) {
            game.press(UP);
        }
        assertEquals(game.string(224), line(0));
    }

    @Test
    public void arrowsFollowTheRowAndTheLastTwoRowsCycleTheSurnameAndFirstName() {
        int[] y = new int[4];
        for (int row = 0; row < 4; row++) {
            if (row > 0) {
                game.press(DOWN);
            }
            // The arrows' positions are the first entries of these arrays; each row's left arrow
            // must lie left of the dialog's posX and the right arrow right of the left one, both
            // on the same y.
            int[] left = ((int[][]) game.get("root.SimsApp.relIconPos"))[0];
            int[] right = ((int[][]) game.get("root.SimsApp.relIconPosRight"))[0];
            y[row] = left[1];
            assertTrue(right[1] == y[row] && left[0] < game.getInt("unnamed.MessageDialog.current.posX") && right[0] > left[0]);
            // Waits for the arrow's colour 2 px right and 4 px down from the left arrow, so the
            // arrow is drawn on that row and not only placed there.
            until(() -> (game.screenshot().getRGB(left[0] + 2, left[1] + 4) & 0xffffff) == 0xFFE040); // drawn there
        }
        // The four rows are evenly spaced: each step equals y[1] - y[0].
        assertTrue(y[1] > y[0] && y[2] - y[1] == y[1] - y[0] && y[3] - y[2] == y[1] - y[0]);
        game.press(LEFT); // men's first names, 281..292, round both ways
        // From 281, LEFT wraps to 292 and RIGHT wraps back to 281.
        until(() -> game.string(292).equals(line(3)));
        game.press(RIGHT);
        until(() -> game.string(281).equals(line(3)));
        game.press(UP);
        game.press(RIGHT); // surnames, 257..268
        until(() -> game.string(258).equals(line(2)));
        // RIGHT took 257 to 258; two LEFTs go 258 to 257, then wrap to 268.
        game.press(LEFT);
        game.press(LEFT);
        until(() -> game.string(268).equals(line(2)));
    }

    @Test
    public void backReturnsToTheMainMenu() {
        game.press(SOFT_RIGHT);
        // Back lands at state 5 with the main menu's dialog ready, its first line string 218.
        until(() -> game.state() == 5 && game.ready() && game.string(218).equals(line(0)));
    }

    @Test
    public void genderRowSwitchesTheGenderTheSimAndTheListOfFirstNames() {
        Object man = sim();
        int colour = simColour();
        game.press(RIGHT); // a woman: women's first names are 269..280, 12 before men's
        // A new sim object and another pixel colour show the sprite itself was replaced, not only
        // the labels.
        until(() -> game.string(223).equals(line(0)) && game.string(269).equals(line(3)) && sim() != man && simColour() != colour);
        game.press(LEFT);
        // Back to the man, the first name resets to 281 and the first colour returns.
        until(() -> game.string(224).equals(line(0)) && game.string(281).equals(line(3)) && simColour() == colour);
    }

    @Test
    public void lookRowMakesANewSimWithAnotherSprite() {
        game.press(DOWN);
        // The sheet is kept to prove the next look loads another one.
        Object before = sim(), sheet = game.get("root.SimsApp.current.sim.sprite.sheet");
        int colour = simColour();
        game.press(RIGHT);
        until(() -> sim() != before && simColour() != colour && game.getInt("root.SimsApp.current.simLook") == 1);
        assertNotSame(sheet, game.get("root.SimsApp.current.sim.sprite.sheet"));
        game.press(LEFT);
        until(() -> game.getInt("root.SimsApp.current.simLook") == 0 && simColour() == colour);
    }

    @Test
    public void whenSelectedItShowsLoadingThenTheLot() { // runs last: it leaves Create a Sim
        boolean[] loading = new boolean[1]; // watched from the key press on: loading may end before press() returns
        Thread watch = new Thread(() -> {
            // Polls with no pause until state 9, recording whether state 8 ever showed string 332
            // in widget 0.
            while (game.state() != 9) {
                loading[0] |= game.state() == 8 && game.string(332).equals(game.widget(0));
            }
        });
        watch.start();
        game.press(FIRE);
        // The watcher ends only on state 9, so its end means the lot is up.
        until(() -> !watch.isAlive());
        assertTrue(loading[0]);
        // The Sim made on this screen is object 0 of the lot's map.
        assertSame(sim(), game.call(game.get("unnamed.IsoMap.instance"), "getObjectById", 0));
    }

    private static Object sim() {
        return game.get("root.SimsApp.current.sim");
    }

    /** The middle of the sim, drawn 24 x 36 at (Layout.simPreviewX, Layout.simPreviewY) = (76, 42). */
    private static int simColour() {
        // (88, 60) is (76 + 12, 42 + 18): half of 24 x 36 from the corner.
        return game.screenshot().getRGB(88, 60) & 0xffffff;
    }

    private static String line(int i) {
        return (String) ((List<?>) game.get("unnamed.MessageDialog.current.lines")).get(i);
    }

    private static void until(BooleanSupplier condition) {
        // Every wait in this class allows 5 s.
        waitFor(condition, 5000);
    }
}
