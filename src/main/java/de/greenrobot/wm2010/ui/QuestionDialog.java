/*
 * Shows a two-button alert dialog as soon as it is constructed and reports the user's choice to a
 * receiver. Each button stores the answer in positiveResult before calling
 * onQuestionDialogFinished with this dialog. The receiver can then read isPositiveResult and use
 * getID to tell several dialogs apart.
 */
package de.greenrobot.wm2010.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.greenrobot.wm2010.R;

public class QuestionDialog {
	private boolean positiveResult;
	private QuestionDialogReceiver myReceiver;
	private int ID;

	public QuestionDialog(int id, Activity activity,
			QuestionDialogReceiver receiver, String title, String question) {
		// Uses the OK and Cancel string resources as the button labels.
		this(id, activity, receiver, title, question, activity.getResources()
				.getString(R.string.dialogOk), activity.getResources()
				.getString(R.string.dialogCancel));
	}

	public QuestionDialog(int id, Activity activity,
			QuestionDialogReceiver receiver, String title, String question,
			String positiveText, String negativeText) {
		myReceiver = receiver;
		ID = id;

		AlertDialog choice = new AlertDialog.Builder(activity).create();
		choice.setTitle(title);
		choice.setMessage(question);
		choice.setButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				positiveResult = true;
				myReceiver.onQuestionDialogFinished(QuestionDialog.this);
			}
		});

		choice.setButton2(negativeText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				positiveResult = false;
				myReceiver.onQuestionDialogFinished(QuestionDialog.this);
			}
		});
		// The dialog is shown right away, and the constructor returns without waiting for an
		// answer.
		choice.show();
	}

	public boolean isPositiveResult() {
		return this.positiveResult;
	}

	public int getID() {
		return this.ID;
	}
}
