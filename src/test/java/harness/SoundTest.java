package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;
import javax.microedition.media.Player;
import org.junit.Test;

/**
 * Sound on, from the main menu: the game plays sound 39 through MicroEmulator's MIDI player, which
 * needs a Java Sound line (on machines with no sound device, stubs/null-audio gives one).
 */
public class SoundTest {
    @Test
    public void turningSoundOnPlaysTheMenuSound() throws Exception {
        // The real stream is kept so errors still reach the console and can be restored in
        // finally; every byte is also copied into log for the check after the game has closed.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() { // MicroEmulator prints its errors here
            @Override
            public void write(int b) {
                err.write(b);
                log.write(b);
            }
        }, true));
        try (GameRunner game = GameRunner.start()) {
            // Keys pressed before the menu takes them are lost, so wait for both conditions before
            // pressing DOWN.
            GameRunner.waitFor(() -> game.getInt("root.SimsApp.current.state") == 5 && menuTakesKeys(game), 30000);
            Object hud = game.get("unnamed.HudScreen.instance");
            // Both texts come from the game itself: 220 must be the item's text at first, and 222
            // its text after FIRE.
            String off = (String) hud.getClass().getMethod("getString", int.class).invoke(hud, 220);
            String on = (String) hud.getClass().getMethod("getString", int.class).invoke(hud, 222);
            assertEquals(off, soundItem(game));
            // No player exists yet, so the player found later was started by this press.
            assertNull(game.get("unnamed.MediaUtils.currentPlayer"));

            game.press(GameRunner.DOWN); // from New Game, past the greyed Continue, to Sound
            // Index 2 is checked before FIRE, so the press acts on Sound and not on another item.
            GameRunner.waitFor(() -> game.getInt("unnamed.MessageDialog.current.selectedIndex") == 2, 5000);
            game.press(GameRunner.FIRE);
            // soundItem gives null while the menu is rebuilt, so this waits for the rebuilt menu
            // to show the on text.
            GameRunner.waitFor(() -> on.equals(soundItem(game)), 10000);

            // MediaUtils keeps the player only once start() has returned; MicroEmulator's player has
            // a Sequencer only if Java Sound could open one, and it closes itself (CLOSED, 0) when
            // the Sequencer reports the end of the (short, silent) sequence: it was played.
            Player player = (Player) game.get("unnamed.MediaUtils.currentPlayer");
            assertNotNull("no player was started", player);
            assertNotNull("no Sequencer", game.get("unnamed.MediaUtils.currentPlayer.sequencer"));
            // A player that never reaches CLOSED never got an end of sequence from its Sequencer.
            GameRunner.waitFor(() -> player.getState() == Player.CLOSED, 10000);
        } finally {
            System.setErr(err);
        }
        // This runs after the game has closed, so log holds everything printed during the run, and
        // a failure shows that log as its message.
        assertFalse(log.toString(), log.toString().contains("MidiUnavailableException"));
    }

    /** The menu is up and past its first frame, in which MessageDialog ignores keys. */
    private static boolean menuTakesKeys(GameRunner game) {
        return game.get("unnamed.MessageDialog.current") != null && (Boolean) game.get("unnamed.MessageDialog.busy")
                && !(Boolean) game.get("unnamed.MessageDialog.current.firstFrame");
    }

    /** The Sound item of the main menu, or null while the menu is being made again. */
    private static String soundItem(GameRunner game) {
        Vector<?> lines = game.get("unnamed.MessageDialog.current") == null ? null
                : (Vector<?>) game.get("unnamed.MessageDialog.current.lines");
        // A menu with fewer than three lines gives null rather than throwing while it is rebuilt.
        return lines == null || lines.size() < 3 ? null : (String) lines.elementAt(2);
    }
}
