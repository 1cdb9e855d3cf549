/*
 * Static helpers that build an AlertDialog with a message, an optional title and one or two
 * buttons, show it at once and return it. Each button gets a listener from createOnClickListener
 * that reports POSITIVE or NEGATIVE to a DialogResultHandler, which may be null, so the caller
 * learns which button was pressed without handling DialogInterface itself.
 */
package de.greenrobot.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleDialog {
	public static enum Result {
		NEGATIVE,
		POSITIVE
	}

	public static interface DialogResultHandler {
		public void handleDialogResult(Result result);
	}
	
	public static AlertDialog showYesNoDialog(Context context, int resIdMsg,
			DialogResultHandler resultHandler) {

		// Passes title ID 0, which showDialog treats as no title; the buttons use the platform's
		// yes and no strings.
		return showDialog(context, resultHandler, 0, resIdMsg, android.R.string.yes, android.R.string.no);
	}

	public static AlertDialog showOkCancelDialog(Context context, CharSequence msg,
			DialogResultHandler resultHandler) {

		// Button labels here are fixed literals, not localized resources.
		return showDialog(context, resultHandler, msg, "OK", "Cancel");
	}

	public static AlertDialog showDialog(Context context,
			final DialogResultHandler resultHandler,
			CharSequence msg, CharSequence textOk, CharSequence textCancel) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton(textOk,
				createOnClickListener(Result.POSITIVE, resultHandler));
		alertBuilder.setNegativeButton(textCancel,
				createOnClickListener(Result.NEGATIVE, resultHandler));

		AlertDialog alert = alertBuilder.create();
		alert.show();

		return alert;
	}

	/**
	 * Unlike the resource-ID showDialog, this variant passes the title to setTitle even when it is
	 * null.
	 */
	public static AlertDialog showOkDialog(Context context,
			DialogResultHandler resultHandler,
			CharSequence title, CharSequence msg, CharSequence textOk) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton(textOk,
				createOnClickListener(Result.POSITIVE, resultHandler));
		
		AlertDialog alert = alertBuilder.create();
		alert.show();

		return alert;
	}

	public static AlertDialog showOkDialog(Context context,
			DialogResultHandler resultHandler,
			CharSequence msg, CharSequence textOk) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton(textOk,
				createOnClickListener(Result.POSITIVE, resultHandler));
		
		AlertDialog alert = alertBuilder.create();
		alert.show();

		return alert;
	}

	/**
	 * All three IDs go straight to the builder; there is no zero check here, unlike the title in
	 * showDialog.
	 */
	public static AlertDialog showOkDialog(Context context,
			DialogResultHandler resultHandler, int resIdTitle, int resIdMsg, int resIdTextOk) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(resIdTitle);
		alertBuilder.setMessage(resIdMsg);
		alertBuilder.setPositiveButton(resIdTextOk,
				createOnClickListener(Result.POSITIVE, resultHandler));
		
		AlertDialog alert = alertBuilder.create();
		alert.show();

		return alert;
	}

	public static AlertDialog showDialog(Context context,
			final DialogResultHandler resultHandler,
			int resIdTitle, int resIdMsg, int resIdTextOk, int resIdTextCancel) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		// Zero skips the title, so the dialog shows only the message and buttons.
		if (resIdTitle != 0) {
			alertBuilder.setTitle(resIdTitle);
		}
		alertBuilder.setMessage(resIdMsg);
		alertBuilder.setPositiveButton(resIdTextOk,
				createOnClickListener(Result.POSITIVE, resultHandler));
		alertBuilder.setNegativeButton(resIdTextCancel,
				createOnClickListener(Result.NEGATIVE, resultHandler));

		AlertDialog alert = alertBuilder.create();
		alert.show();

		return alert;
	}

	/**
	 * Builds one listener per button with its result fixed at creation; the handler is checked for
	 * null on each click, so with a null handler the button only dismisses the dialog.
	 */
	private static DialogInterface.OnClickListener createOnClickListener(final Result result,
			final DialogResultHandler callback) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (callback != null) {
					callback.handleDialogResult(result);
				}
			}
		};
	}
	
}
