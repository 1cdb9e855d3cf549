/*
 * Robolectric tests for MyAsyncTask, MyAsyncTaskActivityHelper, ErrorDialog and SimpleDialog on a
 * real Activity. Each test's Task blocks its background work on a latch, so the test can inspect
 * the progress dialog while the work is pending. The test then opens the latch and drains the main
 * looper to see the result or the error handling. setUp installs an ErrorDialog factory that maps
 * exception types to messages, and the failure test checks those mappings. The helper test
 * destroys one activity and hands its helper to a new one.
 */
package de.greenrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.os.Looper;

import de.greenrobot.ui.ErrorDialog;
import de.greenrobot.ui.SimpleDialog;
import de.greenrobot.wm2010.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MyAsyncTask with its helper, ErrorDialog and SimpleDialog. */
@RunWith(RobolectricTestRunner.class)
public class TaskAndDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mappings used by the failure test: IllegalStateException gives R.string.sure and
        // IOException gives errorWritingRingtoneToSdCard. Any other exception gets the config's
        // default, errorDownloading.
        ErrorDialog.setFactory(new ErrorDialog.Factory(new ErrorDialog.Config(activity.getResources(),
                R.string.app_name, R.string.errorDownloading)
                .addMapping(IllegalStateException.class, R.string.sure)
                .addMapping(IOException.class, R.string.errorWritingRingtoneToSdCard)));
    }

    /** Runs its work, or throws it, once the latch is open. */
    static class Task extends MyAsyncTask<Object, Void, String> {
        /**
         * Holds doInBackground2 until the test counts it down. The await is capped at 5 seconds,
         * so a test that never opens the latch still lets the worker go on.
         */
        final CountDownLatch go = new CountDownLatch(1);

        Task(Activity activity) {
            super(activity, "test");
        }

        @Override
        protected String doInBackground2(Object... work) throws Exception {
            go.await(5, TimeUnit.SECONDS);
            // The single argument chooses the outcome: an Exception is thrown to drive the error
            // path, and anything else is cast to String as the result.
            if (work[0] instanceof Exception) {
                throw (Exception) work[0];
            }
            return (String) work[0];
        }
    }

    /**
     * The order matters. First the latch is opened, then the test waits on the worker, and last
     * the main looper is idled so that main-thread callbacks run before any assertion, such as the
     * dialog dismissal or the error dialog.
     */
    private static void finish(Task task) throws Exception {
        task.go.countDown();
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence errorMessage() {
        // Gives the message of the most recently shown alert dialog, where the failure test
        // expects the mapped error text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void taskShowsProgressThenResult() throws Exception {
        Task task = new Task(activity);
        task.initProgress(R.string.loadingMp3);
        task.execute("done");
        // The progress dialog is already showing before the work is released.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finish(task);
        assertEquals("done", task.get());
        assertFalse(progress.isShowing());
        assertFalse(task.isFailed());
        assertTrue(task.getEndTime() >= task.getStartTime());
    }

    @Test
    public void failedTaskShowsMappedMessageOfCauseAndFinishes() throws Exception {
        Task task = new Task(activity);
        // The activity finishes only once the error dialog's button is pressed, as the asserts
        // before and after the click show.
        task.setFinishAfterError(true);
        // The wrapped FileNotFoundException, an IOException, decides the message rather than its
        // RuntimeException wrapper.
        task.execute(new RuntimeException(new FileNotFoundException()));
        finish(task);
        assertTrue(task.isFailed());
        assertEquals(activity.getString(R.string.errorWritingRingtoneToSdCard), errorMessage());
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Task other = new Task(activity);
        // A plain Exception matches no mapping, so the config's default message is shown.
        other.execute(new Exception());
        finish(other);
        assertEquals(activity.getString(R.string.errorDownloading), errorMessage());
        Task plain = new Task(activity);
        plain.execute(new IllegalStateException());
        finish(plain);
        assertEquals(activity.getString(R.string.sure), errorMessage());
    }

    @Test
    public void cancellingProgressCancelsTask() throws Exception {
        Task task = new Task(activity);
        task.initProgress(R.string.loadingMp3);
        task.setFinishAfterError(true);
        task.execute("never");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog cancels the task and, with finishAfterError set, also
        // finishes the activity.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertTrue(activity.isFinishing());
        // The cancelled task's progress is not brought back on a recreated screen.
        task.swapActivity(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog was shown, so the latest one is still the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        // Releases the worker so that it is not left parked on the latch after the test.
        task.go.countDown();
    }

    @Test
    public void helperReattachesRunningTaskToRecreatedActivity() throws Exception {
        // null: there is no helper from an earlier instance to take tasks over from.
        MyAsyncTaskActivityHelper helper = new MyAsyncTaskActivityHelper(activity, null);
        Task task = new Task(activity);
        task.initProgress(R.string.loadingMp3);
        helper.addTask(task);
        task.execute("done");
        Dialog oldProgress = ShadowDialog.getLatestDialog();
        // Destroying the old screen's helper dismisses its progress dialog while the task keeps
        // running.
        helper.onDestroy();
        assertFalse(oldProgress.isShowing());

        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing the old helper hands its running task over; idling lets the new progress dialog
        // be shown.
        new MyAsyncTaskActivityHelper(recreated, helper);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != oldProgress && progress.isShowing());
        // The dialog's context is a wrapper, so its base context shows which activity now owns the
        // dialog.
        assertEquals(recreated, ((ContextWrapper) progress.getContext()).getBaseContext());
        finish(task);
        assertFalse(progress.isShowing());
    }

    @Test
    public void simpleDialogsReportTheButton() {
        List<SimpleDialog.Result> results = new ArrayList<>();
        // Results are collected in click order, so the assertion checks both which button each
        // dialog reported and the order of the dialogs.
        SimpleDialog.DialogResultHandler handler = results::add;
        AlertDialog[] dialogs = {
                SimpleDialog.showYesNoDialog(activity, R.string.sure, handler),
                SimpleDialog.showOkCancelDialog(activity, "Sure?", handler),
                SimpleDialog.showOkDialog(activity, handler, "Title", "Message", "OK"),
                SimpleDialog.showOkDialog(activity, handler, R.string.app_name, R.string.sure, R.string.dialogOk)};
        dialogs[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogs[1].getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialogs[2].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogs[3].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SimpleDialog.Result.POSITIVE, SimpleDialog.Result.NEGATIVE,
                SimpleDialog.Result.POSITIVE, SimpleDialog.Result.POSITIVE), results);
        assertEquals(activity.getString(R.string.sure), shadowOf(dialogs[0]).getMessage());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialogs[3]).getTitle());
    }
}
