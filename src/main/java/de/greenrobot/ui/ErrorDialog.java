/*
 * Turns a Throwable into a dialog whose message resource is chosen from a Config that maps
 * exception classes to string IDs, and shows it as a single-button dialog via SimpleDialog. A
 * static Factory, which must be installed with setFactory before the static createErrorDialog
 * methods are called, checks the throwable and its causes and falls back to the Config's default
 * message. Each ErrorDialog holds its title and message as either a resource ID or plain text, and
 * resolves IDs against the Activity only when show is called.
 */
package de.greenrobot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;

import de.greenrobot.MyLog;

import java.util.HashMap;
import java.util.Map;

/** Creates error dialogs. */
public class ErrorDialog {
	
	public static class Config {
		public final int defaultErrorMsgId;
		public final int defaultTitleId;
		public final Resources resources;
		/**
		 * Exception class to message resource ID; filled through addMapping, which returns this so
		 * calls can be chained.
		 */
		public final Map<Class<? extends Throwable>, Integer> throwableToMsgIdMap;

		public Config(Resources resources, int defaultTitleId, int defaultMsgId) {
			this.resources = resources;
			this.defaultTitleId = defaultTitleId;
			this.defaultErrorMsgId = defaultMsgId;
			throwableToMsgIdMap = new HashMap<Class<? extends Throwable>, Integer>();
		}
		
		public Config addMapping(Class<? extends Throwable> clazz, int msgId) {
			throwableToMsgIdMap.put(clazz, msgId);
			return this;
		}
	}

	public static class Factory {
		protected Config config;

		public Factory(Config config) {
			this.config = config;
		}

		protected ErrorDialog createErrorDialog(Throwable throwable) {
			return createErrorDialog(throwable, config.defaultTitleId);
		}

		protected ErrorDialog createErrorDialog(Throwable throwable, int titleResId) {
			MyLog.i("Creating error dialog for exception", throwable);
			ErrorDialog dialog = new ErrorDialog();
			dialog.setTitleResId(titleResId);
			prepareMessageFromThrowable(dialog, throwable);
			return dialog;
		}

		protected void prepareMessageFromThrowable(ErrorDialog dialog, Throwable throwable) {
			int msgResId = mapThrowable(throwable);
			dialog.setMessageResId(msgResId);
		}

		/**
		 * Walks the cause chain, up to 20 throwables, and returns the first mapped ID. Example: a
		 * RuntimeException wrapping an IOException, with only IOException mapped, misses on the
		 * first pass and returns IOException's ID on the second. The loop also stops when a cause
		 * is null or is the starting throwable again.
		 */
		protected int mapThrowable(Throwable throwable) {
			Throwable tFound = throwable;
			int depth = 20;
			do {
				Integer msgId = mapThrowableFlat(tFound);
				if (msgId != null) {
					return msgId;
				}
				tFound = tFound.getCause();
				depth--;
			} while (depth > 0 && tFound != throwable && tFound != null);
	
			MyLog.d("No specific message ressource ID found for " + throwable);
			return config.defaultErrorMsgId;
		}

		/**
		 * Exact class match first; otherwise the most specific mapped supertype wins regardless of
		 * HashMap order. Example: with Exception and IOException mapped, a FileNotFoundException
		 * gets IOException's ID, because a later, narrower match replaces a broader one but never
		 * the reverse.
		 */
		protected Integer mapThrowableFlat(Throwable throwable) {
			Class<? extends Throwable> clazz = throwable.getClass();
			Integer msgId = config.throwableToMsgIdMap.get(clazz);
			if (msgId == null) {
				Class<? extends Throwable> clazzFound = null;
				for (Map.Entry<Class<? extends Throwable>, Integer> entry : config.throwableToMsgIdMap.entrySet()) {
					Class<? extends Throwable> cIter = entry.getKey();
					if (cIter.isAssignableFrom(clazz)) {
						if (clazzFound == null || clazzFound.isAssignableFrom(cIter)) {
							clazzFound = cIter;
							msgId = entry.getValue();
						}
					}
				}
			}
			return msgId;
		}
	}

	/**
	 * Null until setFactory runs; the static create methods dereference it.
	 */
	private static Factory factory;

	public static void setFactory(Factory factory) {
		ErrorDialog.factory = factory;
	}

	public static ErrorDialog createErrorDialog(Throwable throwable) {
		return factory.createErrorDialog(throwable);
	}

	public static ErrorDialog createErrorDialog(Throwable throwable, int titleResId) {
		return factory.createErrorDialog(throwable, titleResId);
	}

	private int titleResId;
	private String titleText;
	private int messageResId;
	private String messageText;
	private SimpleDialog.DialogResultHandler resultHandler;

	/**
	 * Title and message each keep either an ID or text: every setter clears the other form, and an
	 * ID of 0 means the text is used.
	 */
	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
		this.titleText = null;
	}

	public void setTitleText(String titleText) {
		this.titleResId = 0;
		this.titleText = titleText;
	}

	public void setMessageResId(int msgResId) {
		this.messageResId = msgResId;
		this.messageText = null;
	}

	public void setMessageText(String msgText) {
		this.messageResId = 0;
		this.messageText = msgText;
	}

	public void setResultHandler(SimpleDialog.DialogResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public AlertDialog show(Activity activity) {
		final CharSequence titleNew;
		if (titleResId != 0) {
			titleNew = activity.getText(titleResId);
		}
		else {
			titleNew = titleText;
		}

		final CharSequence msgNew;
		if (messageResId != 0) {
			msgNew = activity.getText(messageResId);
		}
		else {
			msgNew = messageText;
		}
		
		// The button label comes from the platform's ok string; a title or message left unset is
		// passed on as null.
		CharSequence ok = activity.getText(android.R.string.ok);
		return SimpleDialog.showOkDialog(activity, resultHandler, titleNew, msgNew, ok);
	}

}
