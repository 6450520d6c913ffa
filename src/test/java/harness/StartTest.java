/*
 * Launches the game and follows it through three splash screens to the main menu. At each stage it
 * checks the text in widget 0 against a game string and matches the screen's backdrop to the
 * expected splash image. It also checks that each stage lasts about three seconds, timed between
 * the moments each new stage is first seen. By the second splash, 43 MIDI sounds must already be
 * loaded.
 */
package harness;

import static harness.GameRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Start: the three splashes, about 3 s each, then the main menu over the logo. */
public class StartTest {
    @Test
    public void eaThenMaxisThenEsrbSplashThenTheMenuOverTheLogo() throws Exception {
        try (GameRunner game = GameRunner.start()) {
            // The first splash is state 1; the time taken here starts the first three-second
            // interval.
            waitFor(() -> game.state() == 1, 20000);
            long ea = System.currentTimeMillis();
            assertEquals(game.string(44), game.widget(0));
            waitFor(() -> shows(game, "splashscreens/ea"), 1000);

            // The second splash is detected by widget 0's text changing, not by a state number.
            waitFor(() -> game.string(45).equals(game.widget(0)), 5000);
            long maxis = System.currentTimeMillis();
            assertAboutThreeSeconds(maxis - ea);
            waitFor(() -> shows(game, "splashscreens/maxis"), 1000);
            Vector<?> sounds = (Vector<?>) game.get("unnamed.MediaUtils.midiData");
            assertEquals(43, sounds.size());

            // The third splash is recognised by state 15.
            waitFor(() -> game.state() == 15, 5000);
            long esrb = System.currentTimeMillis();
            assertAboutThreeSeconds(esrb - maxis);
            waitFor(() -> shows(game, "splashscreens/esrb"), 1000);

            waitFor(() -> game.state() == 5 && game.ready(), 5000);
            assertAboutThreeSeconds(System.currentTimeMillis() - esrb);
            assertEquals(game.string(46), game.widget(0));
            assertEquals(game.string(211), game.widget(14));
            waitFor(() -> shows(game, "splashscreens/Sims2Logo"), 1000);
        }
    }

    private static void assertAboutThreeSeconds(long ms) {
        // Both bounds are exclusive, so exactly 2700 or 4000 ms fails.
        assertTrue(ms + " ms", ms > 2700 && ms < 4000);
    }

    /** The screen's top left corner is the image's: the image is the backdrop. */
    private static boolean shows(GameRunner game, String image) {
        try {
            // Only pixel (1, 1) is compared, and masking with 0xffffff drops the alpha byte. An
            // opaque screenshot pixel therefore still matches the PNG's colour.
            int want = ImageIO.read(StartTest.class.getResource("/" + image + ".png")).getRGB(1, 1);
            return (game.screenshot().getRGB(1, 1) & 0xffffff) == (want & 0xffffff);
        } catch (java.io.IOException e) {
            // A failed image read ends the test with an unchecked exception instead of returning
            // false.
            throw new IllegalStateException(e);
        }
    }
}
