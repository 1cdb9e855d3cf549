/*
 * Callback that QuestionDialog invokes once either button is pressed.
 */
package de.greenrobot.wm2010.ui;

public interface QuestionDialogReceiver {
	public void onQuestionDialogFinished(QuestionDialog qd);
}
