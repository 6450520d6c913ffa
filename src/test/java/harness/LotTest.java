package harness;

import static harness.GameRunner.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The lot: the house, the HUD, the camera, the focus and walking, through keys; then their rules. */
public class LotTest {
    static GameRunner game;
    static Object app, map;

    /** A new game on the lot, past the first three tutorial messages (the third at once, not 15 s on). */
    @BeforeClass
    public static void start() {
        game = createASim(GameRunner.start());
        game.press(FIRE);
        // State 9 is the lot, reached by the FIRE on Create a Sim.
        waitFor(() -> game.state() == 9, 10000);
        app = game.get("root.SimsApp.current");
        map = game.get("unnamed.IsoMap.instance");
        // alarmTimer is set to -1 on every poll, not once, so it holds for the whole wait. calm
        // dismisses each message as it comes, so eventStep climbs to 3 without waiting out the
        // timer.
        waitFor(() -> {
            field(app, "alarmTimer", -1);
            calm(game);
            return game.getInt("root.SimsApp.current.eventStep") >= 3;
        }, 10000);
    }

    @AfterClass
    public static void stop() {
        game.close();
    }

    @Before
    public void noMessageIsUp() {
        calm(game);
    }

    @Test
    public void theHouseIsDrawnAndTheHudFlipsItsPanelsOnKey0WithTheClockFundsAndPhone() {
        lookAt(9, 9);
        // Each colour must cover more than 100 of the 176 x 150 pixels below the top 16 rows.
        for (int colour : new int[] {0xC8A878, 0x707070, 0xB0B0B8, 0x8C8C96, 0x4E8A3A}) { // floor, wall top, sides, ground
            assertTrue(Integer.toHexString(colour), count(c -> c == colour, 0, 16, 176, 150) > 100);
        }
        for (int panel : new int[] {0x403058, 0x304058}) { // the skills panel slides over the needs panel, and back
            // 48 is the key code of '0' (Canvas.KEY_NUM0).
            game.press(48);
            // The pixel at (2, 175) shows which panel is up.
            waitFor(() -> rgb(2, 175) == panel, 2000);
            // panelFlip is false with the first colour up and true with the second.
            assertEquals(panel == 0x304058, game.get("unnamed.HudScreen.instance.panelFlip"));
        }
        // The test waits for the minute to change, so the widget is compared with a clock that has
        // just been redrawn. At 9 h 5 min it reads "9:05" followed by string 161.
        int minute = game.getInt("root.SimsApp.current.minute");
        waitFor(() -> minute != game.getInt("root.SimsApp.current.minute") && game.widget(12).equals(String.format("%d:%02d",
                game.getInt("root.SimsApp.current.hour"), game.getInt("root.SimsApp.current.minute")) + game.string(161)), 3000);
        assertEquals(700, game.getInt("root.SimsApp.current.funds"));
        assertTrue(count(c -> c == 0x30D050, 120, 150, 56, 18) > 20); // the simolean, then the amount in yellow
        // Yellow here means red and green above 0xC0 and blue below 0x60.
        assertTrue(count(c -> c >> 16 > 0xC0 && (c >> 8 & 255) > 0xC0 && (c & 255) < 0x60, 120, 150, 56, 18) > 20);
        assertEquals(0x9098A8, rgb(160, 212)); // the phone, no call waiting
    }

    @Test
    public void arrowKeysScrollLightTheirCompassArrowAndKeepTheCentreOverTheMap() throws Exception {
        int[][] keys = {{RIGHT, 8, 171, 88, 0xFFB810}, {DOWN, 2, 89, 166, 0xFFC830}, {LEFT, 4, 4, 88, 0xFFC020},
                {UP, 1, 89, 4, 0xFFD040}}; // key, its IsoMap.scrollDirs bit, a pixel of its compass arrow, lit
        for (int[] key : keys) {
            lookAt(12, 10);
            String start = camera();
            // press(key, 1600) holds the key down. The thread lets this test sample scrollDirs,
            // the arrow and the camera while it is held.
            Thread hold = new Thread(() -> game.press(key[0], 1600));
            hold.start();
            waitFor(() -> game.getInt("unnamed.IsoMap.scrollDirs") == key[1] && rgb(key[2], key[3]) == key[4], 1000);
            // The camera must not move between these two samples: scrolling has stopped at the
            // edge.
            sleep(1000);
            String held = camera();
            sleep(300);
            assertEquals("stopped at the edge", held, camera());
            assertNotEquals(start, held);
            int[] centre = (int[]) game.call(map, "getCameraCenter");
            assertTrue(centre[0] >= 0 && centre[1] >= 0 && centre[0] < 24 && centre[1] < 20); // on the 24 x 20 map
            // The join keeps the next key's hold from overlapping this one. scrollDirs must drop
            // back to 0 once the key is up.
            hold.join();
            waitFor(() -> game.getInt("unnamed.IsoMap.scrollDirs") == 0, 1000);
        }
    }

    @Test
    public void theObjectAtTheCentreGetsTheFocusButAnObjectNotOnTheLotOnlyOnceBought() {
        Object fridge = game.call(map, "getObjectById", 7), stove = game.call(map, "getObjectById", 8);
        lookAt(4, 4);
        // 0xFBED05 is the colour of the label with the focused object's name.
        waitFor(() -> focus() == fridge && count(c -> c == 0xFBED05, 2, 18, 60, 16) > 10, 1000); // and its name's label
        lookAt(5, 4); // the stove's tile
        // The stove is not on the lot yet, so its tile gives no focus and no label.
        waitFor(() -> focus() == null && count(c -> c == 0xFBED05, 2, 18, 60, 16) == 0, 1000);
        assertFalse((Boolean) field(stove, "shown", null)); // not in TileScroller's list of what it draws
        int funds = game.getInt("root.SimsApp.current.funds");
        // The finally puts funds back so later tests start from the same amount.
        try {
            assertTrue((Boolean) game.call(app, "buyItem", 8));
            assertTrue((Boolean) field(stove, "shown", null));
            assertTrue(game.getInt("root.SimsApp.current.funds") < funds);
            calm(game); // "You have a new goal!" when the stove was one of the sim's three wishes
            waitFor(() -> focus() == stove, 1000);
        } finally {
            field(app, "funds", funds);
        }
    }

    @Test
    public void fireWithNothingFocusedWalksTheSimToTheCentreTileAStepEvery500MsOrSaysItCannotGetThere() {
        Object sim = place(0, 0);
        lookAt(2, 3);
        assertNull(focus());
        // FIRE goes on its own thread so walk can sample every step from the first.
        new Thread(() -> game.press(FIRE)).start();
        List<int[]> steps = walk(sim, 2, 3, 5000);
        // From (0, 0) to (2, 3) is 2 + 3 = 5 tiles apart, so five steps means a shortest path.
        assertEquals(5, steps.size());
        for (int i = 1; i < steps.size(); i++) {
            int ms = steps.get(i)[2] - steps.get(i - 1)[2];
            // Steps are sampled every 10 ms, so 400..700 ms brackets a 500 ms step.
            assertTrue(ms + " ms a step", ms > 400 && ms < 700);
        }
        lookAt(3, 7); // a wall
        game.press(FIRE);
        waitFor(LotTest::cannotGetThere, 1000);
        // A walk that cannot reach its tile leaves the sim where it stood.
        assertArrayEquals(new int[] {2, 3}, tile(sim));
    }

    @Test
    public void aWalkFromOutsideToTheBackRoomGoesRoundTheWallAndThroughBothDoors() {
        Object sim = place(16, 9);
        game.call(sim, "queueMove", 9, 12);
        List<int[]> steps = walk(sim, 9, 12, 12000);
        for (int[] s : steps.subList(0, steps.size() - 1)) { // the sim stands on the last
            assertFalse("wall or object at " + s[0] + "," + s[1], (Boolean) game.call(map, "isBlocked", s[0], s[1]));
        }
        assertTrue(steps.stream().anyMatch(s -> s[0] == 15 && s[1] == 7)); // the front door
        assertTrue(steps.stream().anyMatch(s -> s[0] == 9 && s[1] == 10)); // the inner door
    }

    @Test
    public void objectsLoadedFromAListTakeTheirTilesButNotATakenOneAndThePocketTheyCloseCannotBeReached() {
        int[][] at = {{19, 15}, {21, 15}, {20, 14}, {20, 16}, {19, 15}}; // round (20, 15), then the first tile again
        // Each record is 9 bytes: id 1, x 1, y 1, name id 2, sprite data 4. Five records make 1 +
        // 45 = 46 bytes.
        ByteBuffer list = ByteBuffer.allocate(1 + 9 * at.length).put((byte) at.length);
        for (int i = 0; i < at.length; i++) { // id, x, y, name string, sprite data (the fridge's)
            list.put((byte) (62 + i)).put((byte) at[i][0]).put((byte) at[i][1]).putShort((short) 123).putInt(900014);
        }
        List<?> actors = (List<?>) game.call(game.gameClass("unnamed.Actor"), "loadAll", (Object) list.array());
        assertEquals(at.length, actors.size());
        for (int i = 0; i < at.length; i++) {
            assertArrayEquals(at[i], tile(actors.get(i)));
            assertEquals(62 + i + game.string(123), "" + field(actors.get(i), "id", null) + field(actors.get(i), "name", null));
        }
        Object sim = place(17, 15);
        try {
            for (int i = 0; i < at.length; i++) {
                // The first four surround (20, 15). The fifth asks for the first one's tile, so
                // addObject refuses it.
                assertEquals("added", i < 4, game.call(map, "addObject", actors.get(i)));
            }
            game.call(sim, "queueMove", 20, 15);
            waitFor(LotTest::cannotGetThere, 2000);
            // The enclosed tile cannot be reached, so the sim stays put.
            assertArrayEquals(new int[] {17, 15}, tile(sim));
        } finally {
            // Only the four that were added are removed.
            for (int i = 0; i < 4; i++) {
                game.call(map, "removeObject", actors.get(i));
            }
        }
    }

    /** From the main menu (state 5) through New Game and the intro to Create a Sim (state 7). */
    static GameRunner createASim(GameRunner game) {
        // FIRE at the menu (5) leads to the intro (6), and FIRE there leads to Create a Sim (7).
        for (int state = 5; state < 7; state++) {
            int now = state;
            waitFor(() -> game.state() == now && game.ready(), 20000);
            game.press(FIRE);
        }
        waitFor(() -> game.state() == 7 && game.ready(), 5000);
        return game;
    }

    /** Dismisses the messages that are up, until none has come for 200 ms. */
    static void calm(GameRunner game) {
        // quiet counts the 50 ms checks with no message up. Every dismissal starts the count
        // again.
        for (int quiet = 0; quiet < 4; quiet++) {
            GameRunner.sleep(50);
            if ((Boolean) game.get("unnamed.MessageDialog.busy")) {
                waitFor(game::ready, 2000);
                game.press(FIRE);
                quiet = 0;
            }
        }
    }

    /** A field of a game object, even a private one of its superclass; set first unless value is null. */
    static Object field(Object target, String name, Object value) {
        // The loop ends only by return or by an exception. A name declared nowhere in the chain
        // ends in a NullPointerException once getSuperclass passes Object.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // Because null means "read only", this method can never store null.
                if (value != null) {
                    f.set(target, value);
                }
                // The value is read back after the set; primitives come back boxed.
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared by a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Puts the sim, idle, on a tile, as IsoMap puts an actor on the lot. */
    static Object place(int x, int y) {
        Object sim = game.get("root.SimsApp.current.sim");
        // The sim comes off the map before its tile changes and goes back on after, so the map
        // sees it only on the new tile. addObject must accept it there.
        game.call(sim, "cancelQueue");
        game.call(map, "removeObject", sim);
        field(sim, "tileX", x);
        field(sim, "tileY", y);
        assertTrue((Boolean) game.call(map, "addObject", sim));
        return sim;
    }

    /** The tiles the sim steps on, {x, y, ms}, each next to the one before, until it stands on (x, y). */
    static List<int[]> walk(Object sim, int x, int y, long timeoutMs) {
        List<int[]> steps = new ArrayList<>();
        long start = System.currentTimeMillis();
        // The loop goes on while the sim is off the target or still walking, so the last step also
        // has to finish.
        for (int[] last = tile(sim); last[0] != x || last[1] != y || (Boolean) field(sim, "walking", null); sleep(10)) {
            assertTrue("at " + last[0] + "," + last[1], System.currentTimeMillis() - start < timeoutMs);
            int[] now = tile(sim);
            if (now[0] != last[0] || now[1] != last[1]) {
                // Every recorded change must be to a neighbouring tile; two tiles in one 10 ms
                // sample fail.
                assertEquals("a step", 1, Math.abs(now[0] - last[0]) + Math.abs(now[1] - last[1]));
                steps.add(new int[] {now[0], now[1], (int) (System.currentTimeMillis() - start)});
                last = now;
            }
        }
        return steps;
    }

    static boolean cannotGetThere() {
        return (Boolean) game.get("unnamed.MessageDialog.busy") && game.string(334).equals(game.dialogText());
    }

    static int[] tile(Object actor) {
        return new int[] {(Integer) field(actor, "tileX", null), (Integer) field(actor, "tileY", null)};
    }

    /** Moves the camera so that tile (x, y) is at the centre of the 176 x 220 screen, and lets the focus follow. */
    static void lookAt(int x, int y) {
        int[] at = (int[]) game.call(game.gameClass("unnamed.MediaUtils"), "tileToScreen", x, y);
        // 88 and 110 are half of the 176 x 220 screen.
        field(map, "cameraX", at[0] - 88);
        field(map, "cameraY", at[1] - 110);
        // The 300 ms let the focus catch up with the new camera.
        sleep(300);
        assertArrayEquals(new int[] {x, y}, (int[]) game.call(map, "getCameraCenter"));
    }

    private static String camera() {
        return game.get("unnamed.IsoMap.instance.cameraX") + "," + game.get("unnamed.IsoMap.instance.cameraY");
    }

    static Object focus() {
        return game.get("unnamed.IsoMap.instance.focus");
    }

    static int rgb(int x, int y) {
        return game.screenshot().getRGB(x, y) & 0xffffff;
    }

    static long count(IntPredicate colour, int x, int y, int w, int h) {
        return Arrays.stream(game.screenshot().getRGB(x, y, w, h, null, 0, w)).map(c -> c & 0xffffff).filter(colour).count();
    }
}
