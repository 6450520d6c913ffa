/*
 * Launches the game twice, each time in try-with-resources so the runner is closed even when a
 * wait fails. Started from the JAD it must reach state 1 or later and draw a pixel that is not
 * black, and a screenshot is saved; started from the JAR alone it must show an Alert titled
 * "Installed incorrectly".
 */
package harness;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Alert;
import org.junit.Test;

public class SmokeTest {
    @Test
    public void startsFromTheJadAndDrawsTheSplash() {
        try (GameRunner game = GameRunner.start()) {
            GameRunner.waitFor(() -> game.getInt("root.SimsApp.current.state") >= 1, 20000);
            GameRunner.waitFor(() -> !black(game.screenshot()), 10000);
            game.saveScreenshot("target/screens/smoke.png");
        }
    }

    @Test
    public void startedFromTheJarAloneItSaysInstalledIncorrectly() {
        try (GameRunner game = GameRunner.start(GameRunner.JAR)) {
            GameRunner.waitFor(() -> game.current() instanceof Alert, 10000);
            assertEquals("Installed incorrectly", game.current().getTitle());
        }
    }

    /**
     * Alpha is masked off, so a pixel counts as black only when its RGB is 0; the first other
     * pixel ends the scan.
     */
    private static boolean black(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xffffff) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
