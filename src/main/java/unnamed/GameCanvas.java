/*
 * Blank full-screen canvas that lets other code trigger its key handlers directly and always
 * reports a height of 220.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    public static boolean fullScreen = true;

    public GameCanvas() {
        setFullScreenMode(fullScreen);
    }

    public void paint(Graphics g) {
    }

    public final void dispatchKeyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public final void dispatchKeyReleased(int keyCode) {
        keyReleased(keyCode);
    }

    /**
     * Ignores the real display height.
     */
    public final int getHeight() {
        return 220;
    }
}
