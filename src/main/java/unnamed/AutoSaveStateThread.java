/*
 * Saves state once after a quiet period: each loop clears the running flag, then sleeps for the
 * delay, and the save happens once a sleep ends with the flag still clear. Setting stopped ends
 * the thread without saving.
 */
package unnamed;

class AutoSaveStateThread extends Thread {

    SAE_SaveState state;
    boolean saved = false;
	boolean running = true;
	volatile boolean stopped = false;

    public AutoSaveStateThread(SAE_SaveState state) {
		this.state = state;
	}

	/**
	 * Setting the flag during a sleep makes the next check skip the save and wait a full delay
	 * again.
	 */
	public void pause() {
		setRunning (true);
	}

	private synchronized void setRunning (boolean running) {
		this.running = running;
	}

	private synchronized boolean isRunning () {
		return running;
	}

    public void run() {
		while (true) {
			if (!isRunning ()) {
				saved = true;
				if (state.applet.saveStateEnabled) {
					state.saveState(
						state.autoSaveId,
						state.initialStateLabel,
						state.initialStateDescription,
						"true",
						null,
						-1,
						"true");
				}
				return;
			}
			setRunning (false);
			try {
				Thread.sleep (state.autoSaveDelayMs);
			} catch (Exception e) {
			}
			if (stopped) {
				return;
			}
		}
    }
}
