package de.greenrobot.wm2010.ui;

import java.util.TimerTask;

/**
 * Each run checks whether more than 5000 ms have passed since the last input. It fades once, then
 * waits for new input.
 */
public class FadingThread extends TimerTask {

	private FadingGuiActivity activity;
	private volatile boolean userInputOccured;
	private volatile long startTime;

	public FadingThread(FadingGuiActivity activity) {
		this.activity = activity;
	}

	/**
	 * Each input restarts the 5000 ms countdown.
	 */
	public void userInputOccured() {
		// The time is set first, so a run that sees the flag also sees the new time.
		startTime = System.currentTimeMillis();
		userInputOccured = true;
	}

	@Override
	public void run() {
		if (userInputOccured) {
			long now = System.currentTimeMillis();
			if (now - startTime > 5000) {
				activity.fadeAwayMenuItems();
				userInputOccured = false;
			}
		}
	}
}
