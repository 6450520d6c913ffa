/*
 * Checks rules below the menus in a game waiting at its main menu, mostly by building game objects
 * and calling game methods through reflection rather than by pressing through screens. A list
 * dialog with greyed items is shown and moved by UP and DOWN; a dialog with an icon has its text
 * changed; the string table is compared entry by entry with the bundled resource "/s"; and the
 * one-byte GameOptions record is written by toggleSound and read by initGameVariables. One
 * GameRunner started in @BeforeClass serves every test.
 */
package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus, in the running game: lists, the string table, GameOptions. */
public class RulesTest {
    private static GameRunner game;

    @BeforeClass
    public static void start() {
        game = GameRunner.start();
        GameRunner.waitFor(() -> game.state() == 5 && game.ready(), 20000);
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    @Test
    public void aListSkipsItsGreyedItemsAndWrapsAtBothEnds() throws Exception {
        Class<?> dialogs = game.gameClass("unnamed.MessageDialog");
        // Five items "a" to "e", with items 0 and 4 greyed; the remaining arguments are passed as
        // given.
        Object list = dialogs.getConstructor(Vector.class, Vector.class, int.class, int.class, int.class,
                boolean.class, boolean.class).newInstance(new Vector<>(Arrays.asList("a", "b", "c", "d", "e")),
                new Vector<>(Arrays.asList(0, 4)), 0, 17, 0, true, true);
        game.call(dialogs, "show", list, -1);
        GameRunner.waitFor(() -> game.ready(), 2000);
        // Item 0 is greyed, so the list opens on 1.
        assertEquals("opens on the first item not greyed", 1, selected());
        game.press(GameRunner.UP);
        assertEquals(3, selected()); // over 0, round to 4, over it
        game.press(GameRunner.DOWN);
        assertEquals(1, selected()); // over 4, round to 0, over it
        game.press(GameRunner.DOWN);
        assertEquals(2, selected());
    }

    @Test
    public void aDialogWithAnIconKeepsItsWidthWhenItsTextChanges() throws Exception {
        Object dialog = game.gameClass("unnamed.MessageDialog").getConstructor(String.class, String.class, boolean.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
                boolean.class, boolean.class).newInstance("plumb_bob", "a", false, 0, 0, 100, 0, 0, 0, 0, 0, 20, true, true);
        assertEquals(109, LotTest.field(dialog, "width", null));
        // Two updates in a row show the icon's 9 px is not added again on each change, which would
        // give 118 and then 127.
        game.call(dialog, "updateText", "b");
        game.call(dialog, "updateText", "c");
        assertEquals(109, LotTest.field(dialog, "width", null)); // 100, and the 9 px icon once
    }

    @Test(timeout = 5000)
    public void aFrameAnchorIsSetOnlyOnAnEntryOfItsTag() {
        // The timeout makes a call that never returns fail the test instead of hanging the run.
        assertFalse((Boolean) game.call(game.get("unnamed.MessageDialog.sprites"), "setFrameAnchor", 0, 5, new int[] {1, 2}));
    }

    @Test
    public void theStringTableHasAll342StringsAndFormatsTildeArguments() throws Exception {
        assertEquals(342, ((Object[]) game.get("unnamed.HudScreen.instance.strings")).length);
        try (DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream("/s"))) {
            // The leading short of "/s" is skipped and not checked; 342 UTF strings follow it in
            // table order.
            in.readShort();
            for (int i = 0; i < 342; i++) {
                assertEquals("string " + i, in.readUTF(), game.string(i));
            }
        }
        String raw = game.string(20); // "... ~0 Simoleons ..."
        assertTrue(raw.contains("~0"));
        // The cast to Object passes the array as one argument, the template first and its
        // arguments after it, instead of spreading it over call's varargs.
        assertEquals(raw.replace("~0", "250"),
                game.call(game.gameClass("unnamed.MediaUtils"), "formatString", (Object) new String[] {raw, "250"}));
    }

    @Test
    public void gameOptionsIsOneByteThatToggleSoundWritesAndInitReads() {
        Object app = game.get("root.SimsApp.current");
        // Each toggle rewrites the record, so two toggles in a row must give 1 and then 0.
        game.call(app, "toggleSound");
        assertArrayEquals(new byte[] {1}, game.record("GameOptions"));
        game.call(app, "toggleSound");
        assertArrayEquals(new byte[] {0}, game.record("GameOptions"));
        game.putRecord("GameOptions", new byte[] {1});
        // A stored 1 must turn sound on; with the record set to null, initGameVariables must leave
        // it off.
        game.call(app, "initGameVariables");
        assertTrue(soundOn());
        game.putRecord("GameOptions", null);
        game.call(app, "initGameVariables");
        assertFalse(soundOn());
    }

    private static boolean soundOn() {
        // Sound is bit 0x8000 of saveFlags.
        return (game.getInt("root.SimsApp.current.saveFlags") & 0x8000) != 0;
    }

    private static int selected() {
        return game.getInt("unnamed.MessageDialog.current.selectedIndex");
    }
}
