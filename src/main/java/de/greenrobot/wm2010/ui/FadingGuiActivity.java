/*
 * Screens that FadingThread tells to hide their menu items.
 */
package de.greenrobot.wm2010.ui;

public interface FadingGuiActivity {
	public void fadeAwayMenuItems();
}
