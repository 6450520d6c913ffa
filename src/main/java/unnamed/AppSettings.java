/*
 * Turns two lcdui commands into simulated key presses on the shared GameCanvas.
 * CommandCanvas.commandAction matches the fired command against leftCommand or rightCommand and
 * passes the matching action code to perform. perform checks the platform property once. Then,
 * while commandsEnabled holds, it starts a thread that presses and releases one key on canvas, so
 * canvas and both commands must be set before a command fires.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AppSettings {
	public static boolean commandsEnabled = true;
	public static Command leftCommand;
	public static Command rightCommand;
	/**
	 * With these defaults the left command dispatches key code -7 and the right command -6.
	 */
	public static int leftAction = CommandCanvas.E_FIRE;
	public static int rightAction = CommandCanvas.E_CLEAR;
	public static boolean checkPlatform;
	public static GameCanvas canvas;
	public static boolean setting;
	public static boolean debug;

	static {
		checkPlatform = true;
		setting = false;
	}

	private static final class CommandCanvas extends Canvas implements
			CommandListener {
		public static int pendingAction;

		public static final int E_FIRE = 2;
		public static final int E_CLEAR = 1;

		private CommandCanvas() {
		}

		/**
		 * Commands other than the two configured ones are ignored, and exceptions are printed so
		 * none leave the listener.
		 */
		public final synchronized void commandAction(Command c, Displayable d) {
			try{
				if (c == AppSettings.leftCommand)
					perform(AppSettings.leftAction);
				else if (c == AppSettings.rightCommand)
					perform(AppSettings.rightAction);
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		public final void paint(Graphics g) {
		}

		public final void perform(final int resId) {
			if (AppSettings.checkPlatform) {
				// Soft key emulation is turned off on the GX25 and GX15 platforms
				try {
					String platform = System.getProperty("microedition.platform");
					if (platform != null && (platform.equals("GX25") || platform.equals("GX15"))) {
						AppSettings.commandsEnabled = false;
					}
				} catch (Throwable t) {
				}
				// Cleared even when the property lookup throws, so the check runs at most once.
				AppSettings.checkPlatform = false;
			}

			if (AppSettings.commandsEnabled) {
				pendingAction = resId;
				Runnable r = new Runnable() {
					public final void run() {
						GameCanvas gc = AppSettings.canvas;
						if (resId == CommandCanvas.E_CLEAR) {
							// Press and release the key
							gc.dispatchKeyPressed(-6);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							gc.dispatchKeyReleased(-6);
						} else if (resId == CommandCanvas.E_FIRE) {
							// Press and release the key
							gc.dispatchKeyPressed(-7);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							gc.dispatchKeyReleased(-7);
						}
					}
				};
				// The 200 ms hold runs on its own thread, off the command callback, and canvas is
				// read only when that thread runs.
				new Thread(r).start();
			}
		}
	}
}
