package de.greenrobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.greenrobot.ui.ErrorDialog;
import de.greenrobot.ui.SimpleDialog;

/**
 * AsyncTask with extra features.
 * 
 * @param <Params>
 *            The type of the parameters sent to the task upon execution.
 * @param <Progress>
 *            The type of the progress units published during the background
 *            computation.
 * @param <Result>
 *            The type of the result of the background computation.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements
        DialogInterface.OnCancelListener {

    /**
     * Volatile because swapActivity may replace it from another thread. Each callback copies it
     * into a local once, so a single callback works on one Activity throughout.
     */
    protected volatile Activity activity;
    protected final String name;

    protected boolean finishAfterError;
    protected boolean showErrorDialog;

    /** String resource ID. */
    protected Integer progressDialogMsgResId;

    /** Dialog ID shown via Activity.showDialog while the task runs. */
    protected Integer progressDialogId;

    private boolean useProgressBarIndeterminate;
    private ProgressDialog progressDialog;

    /**
     * Records the UI state even while no Activity is attached, so swapActivity can restore it on
     * the new Activity.
     */
    private boolean progressIndicationShown;
    private AlertDialog alertDialogError;
    private boolean errorDialogShown;

    protected long startTime;
    protected long endTime;
    protected Throwable throwable;

    public MyAsyncTask(Activity activity, String name) {
        super();
        this.activity = activity;
        this.name = name;
        // The error dialog is on by default; call showErrorDialog(false) to turn it off.
        showErrorDialog = true;
    }

    public boolean isFinishAfterError() {
        return finishAfterError;
    }

    public void showErrorDialog(boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
    }

    public void setFinishAfterError(boolean finishAfterError) {
        this.finishAfterError = finishAfterError;
    }

    /**
     * Shows a progress dialog automatically while performing the async
     * operation of this task.
     */
    public void initProgress(int msgResId) {
        // The message dialog and the dialog-ID dialog are exclusive; setting one clears the other.
        this.progressDialogMsgResId = msgResId;
        progressDialogId = null;
    }

    /**
     * Shows the Activity's indeterminate progress bar while performing the
     * async operation of this task.
     */
    public void initProgressBarIndeterminate() {
        this.useProgressBarIndeterminate = true;
    }

    /**
     * Should only be used for dialog IDs which are internal to the
     * Activity/AsyncTask.
     */
    public void initProgressDialogId(int dialog) {
        this.progressDialogId = dialog;
        progressDialogMsgResId = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressIndication();
    }

    /**
     * Final so every subclass gets the timing and the exception capture; subclasses do their work
     * in doInBackground2.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;

        startTime = System.currentTimeMillis();
        try {
            // If this throws, result stays null and the Throwable is kept in throwable for
            // isFailed and the error dialog.
            result = doInBackground2(params);
            endTime = System.currentTimeMillis();
            long time = endTime - startTime;
            MyLog.d(this + " completed in " + time + "ms");
        } catch (Throwable th) {
            // endTime is set only on success, so it stays 0 for a failed task.
            long time = System.currentTimeMillis() - startTime;
            MyLog.w(this + " failed after " + time + "ms");
            throwable = th;
        }

        return result;
    }

    /** Simple implementation. Recommended to call super or DONT override. */
    @Override
    protected void onPostExecute(Result result) {
        dismissProgressIndication();
        checkShowErrorDialog();
    }

    private void checkShowErrorDialog() {
        if (throwable != null && showErrorDialog) {
            // Set before the Activity check, so an error that arrives while no Activity is
            // attached is shown by swapActivity later.
            errorDialogShown = true;
            final Activity currentActivity = activity;
            if (currentActivity != null) {
                ErrorDialog errorDialog = ErrorDialog.createErrorDialog(throwable);
                errorDialog.setResultHandler(new SimpleDialog.DialogResultHandler() {
                    @Override
                    public void handleDialogResult(SimpleDialog.Result result) {
                        handleDialogResultOrCancelation(currentActivity);
                    }
                });
                alertDialogError = errorDialog.show(currentActivity);
                // Closing the dialog with a result and cancelling it both clear the error state
                // and may finish the Activity.
                alertDialogError.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handleDialogResultOrCancelation(currentActivity);
                    }
                });
            }
        }
    }

    /**
     * Finishes the Activity the dialog was shown on, which may differ from the current activity
     * field.
     */
    private void handleDialogResultOrCancelation(final Activity currentActivity) {
        errorDialogShown = false;
        alertDialogError = null;
        if (finishAfterError) {
            currentActivity.finish();
        }
    }

    private void showProgressIndication() {
        // Set even without an Activity, so a later swapActivity still brings the indication up.
        progressIndicationShown = true;
        final Activity currentActivity = activity;
        if (currentActivity != null) {
            if (useProgressBarIndeterminate) {
                currentActivity.setProgressBarIndeterminateVisibility(true);
            }
            if (progressDialogMsgResId != null) {
                progressDialog = new ProgressDialog(currentActivity);
                String msg = currentActivity.getString(progressDialogMsgResId);
                progressDialog.setMessage(msg);
                progressDialog.show();
                progressDialog.setOnCancelListener(this);
            }
            if (progressDialogId != null) {
                currentActivity.showDialog(progressDialogId);
            }
        }
    }

    private void dismissProgressIndication() {
        progressIndicationShown = false;
        final Activity currentActivity = activity;
        if (currentActivity != null) {
            checkDissmissProgressDialog();
            if (useProgressBarIndeterminate) {
                currentActivity.setProgressBarIndeterminateVisibility(false);
                // Cleared once hidden, so a later swapActivity does not turn the bar back on.
                useProgressBarIndeterminate = false;
            }
            if (progressDialogId != null) {
                currentActivity.dismissDialog(progressDialogId);
                progressDialogId = null;
            }
        }
    }

    /**
     * Dismiss can throw if the dialog's Activity is already gone. The reference is dropped either
     * way.
     */
    private void checkDissmissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException ex) {
                MyLog.d("Could not dismiss progressDialog", ex);
            }
            progressDialog = null;
        }
    }

    /** Calls cancel and dismisses any progress indication. */
    public void cancel2(boolean mayInterruptIfRunning) {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the progress
        // indication must be removed here.
        cancel(mayInterruptIfRunning);
        dismissProgressIndication();
    }

    public boolean isFailed() {
        return throwable != null;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getName() {
        return name;
    }

    /**
     * Timestamp of start in milliseconds since midnight, January 1, 1970 UTC
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Timestamp of when the task has finished in milliseconds since midnight,
     * January 1, 1970 UTC
     */
    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "MyAsyncTask \"" + name + "\"";
    }

    /**
     * Called on cancel by the on-cancel listener of a progress dialog; cancels
     * the task and finishes the Activity if finishAfterError is set.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        MyLog.d("Progress dialog was canceled - canceling AsyncTask...");
        // finishAfterError also applies when the user cancels the progress dialog, not only after
        // an error.
        cancel2(true);
        if (finishAfterError) {
            final Activity currentActivity = activity;
            if (currentActivity != null) {
                currentActivity.finish();
            }
        }
    }

    /**
     * Re-attaches this task to a recreated Activity instance and restores the
     * progress indication and error dialog on it.
     */
    public void swapActivity(Activity activity) {
        // Assigned before posting, so showProgressIndication and checkShowErrorDialog in the
        // runnable use the new Activity. The argument must not be null.
        this.activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any remaining progress dialog belongs to the old Activity, so it is dropped
                // before the indication is shown again on the new one.
                checkDissmissProgressDialog();
                if (progressIndicationShown) {
                    showProgressIndication();
                }
                if (errorDialogShown) {
                    checkShowErrorDialog();
                }
            }
        });
    }

    /**
     * Dismisses the dialogs but keeps progressIndicationShown and errorDialogShown, so
     * swapActivity can restore them on the recreated Activity.
     */
    public void handleActivityOnDestroy() {
        if (alertDialogError != null) {
            alertDialogError.dismiss();
            alertDialogError = null;
        }
        checkDissmissProgressDialog();
    }

    /** Must override this one for doing the actual async work. */
    protected abstract Result doInBackground2(Params... params) throws Exception;

}
