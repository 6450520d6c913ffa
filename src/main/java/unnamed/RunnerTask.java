/*
 * Adapts a Thread to a TimerTask by calling its run method on the timer's thread.
 */
package unnamed;

import java.util.TimerTask;

public final class RunnerTask extends TimerTask {
	private Thread thread;

	public RunnerTask(Thread thread) {
		this.thread = thread;
	}

	public final void run() {
		thread.run();
	}
}
