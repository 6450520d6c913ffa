package unnamed;

import java.util.TimerTask;

public final class RunnerTask extends TimerTask {
	private Thread thread;

	public final void run() {
		thread.run();
	}
}
