/*
 * Drives the flag detail screen under Robolectric against the local hymn server of AppTestBase. On
 * a first visit the screen downloads the hymn with a progress dialog, writes it to the hymn file
 * storage and starts playing. A later visit plays the stored file even with the server stopped.
 * Other tests check the error toast when no file can be had, the play, stop, repeat and text
 * buttons, the fade of the controls, and the confirm-before-delete menu action. The player they
 * inspect is the one held by the MyMediaPlayer singleton.
 */
package de.greenrobot.wm2010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.wm2010.activity.FlagDetailActivity;
import de.greenrobot.wm2010.activity.FlagOverviewActivity;
import de.greenrobot.wm2010.filehandling.MyMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The detail screen fetches, stores and plays a hymn, and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class HymnTest extends AppTestBase {

    /**
     * Fetches the field named mediaPlayer from the MyMediaPlayer singleton, so tests can check
     * isPlaying, isLooping and position on the player the screen drives.
     */
    private MediaPlayer player() throws Exception {
        return (MediaPlayer) get(MyMediaPlayer.getInstance(), "mediaPlayer");
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden. The tests take the
     * play/pause button's visibility as the sign that loading is over.
     */
    private static boolean shown(FlagDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Collects the text of every TextView under the view, depth first, each followed by a newline;
     * other leaf views add nothing. This lets a pattern search the progress dialog's whole window.
     */
    private static String shownTexts(View view) {
        if (view instanceof ViewGroup) {
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
            return texts.toString();
        }
        return view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
    }

    @Test
    public void tapDownloadsStoresAndPlaysThenPlaysStoredHymn() throws Exception {
        // serve returns the bytes it will hand out, kept so the stored file can be compared byte
        // for byte below.
        byte[] hymn = serve("deutschland");
        ActivityController<FlagOverviewActivity> list = openList();
        // Only create runs at first, so the title, text, flag and progress dialog are checked
        // before start and resume; the rest of the lifecycle follows once the dialog shows a size.
        ActivityController<FlagDetailActivity> controller = openDetail(list.get(), "deutschland").create();
        FlagDetailActivity detail = controller.get();
        assertEquals("Germany", detail.getTitle());
        assertTrue(((TextView) detail.findViewById(R.id.TextViewHymnText)).getText().toString()
                .startsWith("Einigkeit und Recht und Freiheit"));
        // The 300x200 flag stands turned in portrait, and as it is in landscape.
        ImageView flag = detail.findViewById(R.id.ImageViewFlagAsBackground);
        assertEquals(300, flag.getDrawable().getIntrinsicHeight());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Matches text such as "12 kB loaded", so the dialog has reported progress at least once.
        waitFor(() -> Pattern.compile("\\d+ kB loaded").matcher(shownTexts(progress.getWindow().getDecorView())).find());
        controller.start().postCreate(null).resume().visible();
        // Both conditions must hold together: the button is shown and the progress dialog has
        // closed.
        waitFor(() -> shown(detail, R.id.ButtonButtonPlayPause) && !progress.isShowing());
        File stored = app.getHymnFileStorage().fileFor(country("deutschland"));
        // Waits for the full HYMN_SIZE length before reading, so the byte comparison does not see
        // a partly written file.
        waitFor(() -> stored.length() == HYMN_SIZE);
        assertArrayEquals(hymn, Files.readAllBytes(stored.toPath()));
        assertTrue(player().isPlaying());
        // Adding the land qualifier and running a configuration change must leave the flag 300
        // wide and still drawn from R.drawable.deutschland.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(300, flag.getDrawable().getIntrinsicWidth());
        assertEquals(R.drawable.deutschland, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // The list is paused while the detail screen is on top and resumed after it finishes; once
        // resumed it must show the stored hymn's mark.
        list.pause();
        detail.finish();
        list.resume();
        assertTrue(hymnMarkShown(list.get(), "deutschland"));

        // With the server stopped, the second visit can only play from the stored file, and no
        // toast may appear.
        server.stop();
        FlagDetailActivity again = openDetail(list.get(), "deutschland").setup().get();
        waitFor(() -> shown(again, R.id.ButtonButtonPlayPause));
        assertTrue(player().isPlaying());
        assertTrue(stored.exists());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Backing out of the loading dialog of a stored hymn, before the task is done, keeps it.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) get(openDetail(list.get(), "deutschland").create().get(), "streamMp3Task");
        Dialog loading = ShadowDialog.getLatestDialog();
        shadowOf(loading).getOnCancelListener().onCancel(loading);
        // Only once the task has finished are the file and the country's isMp3OnDisk flag checked,
        // and both must remain.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(stored.exists());
        assertTrue(country("deutschland").isMp3OnDisk());
    }

    @Test
    public void unlistedCountryOrDeadServerGiveErrorAndNoFile() throws Exception {
        // Only deutschland is served, so japan's screen must toast errorDownloading and leave no
        // file.
        serve("deutschland");
        FlagOverviewActivity list = openList().get();
        String error = app.getString(R.string.errorDownloading);
        openDetail(list, "japan").setup();
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getHymnFileStorage().fileFor(country("japan")).exists());

        server.stop();
        // Clearing the first toast makes the wait below pass only on a new error.
        ShadowToast.reset();
        openDetail(list, "deutschland").setup();
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getHymnFileStorage().fileFor(country("deutschland")).exists());
        // A failed download leaves neither a file nor a mark in the list.
        assertFalse(hymnMarkShown(list, "deutschland"));
    }

    /**
     * Returns the resource id the view's background was created from; this tells the play, pause
     * and repeat selectors apart.
     */
    private static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void controlsSwitchPlayerAndFadeAfterFiveSeconds() throws Exception {
        // store puts italien's hymn on disk before the screen opens.
        store("italien");
        ActivityController<FlagDetailActivity> controller = openDetail(openList().get(), "italien").setup();
        FlagDetailActivity detail = controller.get();
        waitFor(() -> shown(detail, R.id.ButtonButtonPlayPause));
        View playPause = detail.findViewById(R.id.ButtonButtonPlayPause);
        View repeat = detail.findViewById(R.id.ButtonRepeat);
        View text = detail.findViewById(R.id.LinearLayoutBorderForText);
        MediaPlayer player = player();

        // Play/pause toggles: a first click pauses the running player and shows play_selector, and
        // a second resumes it with pause_selector.
        playPause.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play_selector, drawableOf(playPause));
        playPause.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause_selector, drawableOf(playPause));
        detail.findViewById(R.id.ButtonButtonStop).performClick();
        // The main looper is idled before stop is checked, so any work the click posts to it has
        // run; stop must rewind to position 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(R.drawable.play_selector, drawableOf(playPause));

        // Repeat toggles the player's looping, showing repeat_toggle while on and repeat_selector
        // while off.
        repeat.performClick();
        assertTrue(player.isLooping());
        assertEquals(R.drawable.repeat_toggle, drawableOf(repeat));
        repeat.performClick();
        assertFalse(player.isLooping());
        assertEquals(R.drawable.repeat_selector, drawableOf(repeat));

        View textOnOff = detail.findViewById(R.id.ButtonTextOnOff);
        textOnOff.performClick();
        // The text border is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, text.getVisibility());
        textOnOff.performClick();
        assertEquals(View.VISIBLE, text.getVisibility());

        // The last touch was five seconds ago: the timer's next check fades the controls out.
        View controls = detail.findViewById(R.id.LinearLayoutBorderForControls);
        Object fadingThread = get(detail, "fadingThread");
        // startTime is private, so setAccessible is needed before setLong. It is moved 5000 ms
        // back against System.currentTimeMillis so the test does not have to sleep.
        Field startTime = fadingThread.getClass().getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(fadingThread, System.currentTimeMillis() - 5000);
        waitFor(() -> controls.getVisibility() == View.GONE);
        // An ACTION_DOWN at (10, 10) must bring the controls back at once, with no looper idling.
        detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());

        // A fade that the timer asks for just as the screen closes is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        startTime.setLong(fadingThread, System.currentTimeMillis() - 5000);
        // Polls up to 150 times 20 ms, about 3 s, until the main looper has a pending message.
        for (int i = 0; i < 150 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // The screen is torn down with that fade still queued; idling afterwards runs it against
        // the destroyed screen.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteHymnAfterOkOnly() throws Exception {
        File stored = store("italien");
        ActivityController<FlagOverviewActivity> list = openList();
        assertTrue(hymnMarkShown(list.get(), "italien"));
        FlagDetailActivity detail = openDetail(list.get(), "italien").setup().get();

        // Menu item 10 opens a confirmation, and answer presses the given button. The negative
        // button must keep both the file and the screen.
        shadowOf(detail).clickMenuItem(10);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(stored.exists());
        assertFalse(detail.isFinishing());

        shadowOf(detail).clickMenuItem(10);
        // Only the positive button deletes the stored file and finishes the screen.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(stored.exists());
        assertTrue(detail.isFinishing());
        // After pause and resume, the list must no longer mark italien.
        list.pause().resume();
        assertFalse(hymnMarkShown(list.get(), "italien"));
    }
}
