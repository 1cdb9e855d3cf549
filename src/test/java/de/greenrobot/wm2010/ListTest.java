/*
 * Checks the flag overview list and its options menu. It covers each row's name, small flag and
 * hymn mark, and the download-all task run to the end or cancelled through its dialog. It also
 * covers the two-step delete-all confirmation, the share chooser for recommending the app, and the
 * info screen's disclaimer per locale.
 */
package de.greenrobot.wm2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.wm2010.activity.FlagOverviewActivity;
import de.greenrobot.wm2010.activity.InfoActivity;
import de.greenrobot.wm2010.filehandling.CountryXmlParser;
import de.greenrobot.wm2010.model.Country;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The flag list and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends AppTestBase {

    @Test
    public void listShowsEveryCountryWithFlagAndMark() throws Exception {
        store("japan");
        FlagOverviewActivity list = openList().get();
        ListView listView = list.getListView();
        // 32 rows, in the same order as CountryXmlParser's list, so index i of each can be
        // compared.
        assertEquals(32, listView.getAdapter().getCount());
        for (int i = 0; i < 32; i++) {
            Country country = CountryXmlParser.getCountryList(app).get(i);
            android.view.View row = listView.getAdapter().getView(i, null, listView);
            assertEquals(country.getName(), ((TextView) row.findViewById(R.id.TextViewCountryNameList)).getText());
            ImageView flag = row.findViewById(R.id.ImageViewFlagSmall);
            // The small flag's resource entry name is the identifier plus "_small", for example
            // japan_small.
            assertEquals(country.getMp3Identifier() + "_small",
                    app.getResources().getResourceEntryName(shadowOf(flag.getDrawable()).getCreatedFromResId()));
            // Only japan was stored, so the mark shows for japan alone.
            assertEquals(country.getMp3Identifier().equals("japan"), hymnMarkShown(list, country.getMp3Identifier()));
        }
        // Identifier and display name differ: algerien is shown as Algeria, at position 0.
        assertEquals("Algeria", country("algerien").getName());
        assertEquals(0, position("algerien"));
    }

    /**
     * The storage's file for the country, whether or not it exists yet.
     */
    private File stored(String mp3Identifier) {
        return app.getHymnFileStorage().fileFor(country(mp3Identifier));
    }

    /**
     * downloadTask is read after the menu click has started it. AsyncTask reports FINISHED after a
     * cancel as well as after a normal end.
     */
    private void waitForDownloadAll(FlagOverviewActivity list) throws Exception {
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) get(list, "downloadTask");
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void downloadAllFetchesEveryServedHymn() throws Exception {
        serve("algerien");
        serve("deutschland");
        serve("usa");
        FlagOverviewActivity list = openList().get();
        shadowOf(list).clickMenuItem(R.id.menuItemDownloadAll);
        waitForDownloadAll(list);
        for (String id : new String[] {"algerien", "deutschland", "usa"}) {
            assertEquals(HYMN_SIZE, stored(id).length());
            assertTrue(hymnMarkShown(list, id));
        }
        // japan is not served, so it gets neither a file nor a mark, while the three served hymns
        // each reach HYMN_SIZE bytes.
        assertFalse(stored("japan").exists());
        assertFalse(hymnMarkShown(list, "japan"));
    }

    @Test
    public void cancelledDownloadAllStopsAndLeavesNoPartialFile() throws Exception {
        serve("algerien");
        serve("usa");
        FlagOverviewActivity list = openList().get();
        shadowOf(list).clickMenuItem(R.id.menuItemDownloadAll);
        // The dialog is cancelled right after the click; usa must end with no file and no mark.
        ShadowDialog.getLatestDialog().cancel();
        waitForDownloadAll(list);
        assertFalse(stored("usa").exists());
        assertFalse(hymnMarkShown(list, "usa"));
        File algerien = stored("algerien");
        // algerien may be absent or complete, never partial.
        assertTrue(!algerien.exists() || algerien.length() == HYMN_SIZE);
    }

    @Test
    public void deleteAllNeedsBothConfirmations() throws Exception {
        File algerien = store("algerien");
        File usa = store("usa");
        FlagOverviewActivity list = openList().get();
        shadowOf(list).clickMenuItem(R.id.menuItemDeleteAll);
        // A negative first answer ends delete-all. A positive first answer brings a second dialog,
        // where a negative answer also keeps both files and marks.
        answer(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(list).clickMenuItem(R.id.menuItemDeleteAll);
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(algerien.exists() && usa.exists());
        assertTrue(hymnMarkShown(list, "usa"));

        shadowOf(list).clickMenuItem(R.id.menuItemDeleteAll);
        // Only two positive answers in a row delete the stored hymns and clear their marks.
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(algerien.exists() || usa.exists());
        assertFalse(hymnMarkShown(list, "algerien") || hymnMarkShown(list, "usa"));
    }

    @Test
    public void recommendOffersShareChooserWithFreeUrl() {
        FlagOverviewActivity list = openList().get();
        shadowOf(list).clickMenuItem(R.id.menuRecommendApp);
        // The chooser wraps the SEND intent as EXTRA_INTENT.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.recommendApp), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.recommendAppSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is recommendAppText, a space, then the free version's URL.
        assertEquals(app.getString(R.string.recommendAppText) + " " + app.getString(R.string.recommendAppURLfree),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the info screen with the intent the list started, and returns the data last loaded
     * into its WebView.
     */
    private String infoShown() throws Exception {
        FlagOverviewActivity list = openList().get();
        shadowOf(list).clickMenuItem(R.id.menuItemInfo);
        Intent intent = shadowOf(list).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        return shadowOf((android.webkit.WebView) info.findViewById(R.id.webview)).getLastLoadData().data;
    }

    /**
     * Reads the whole asset as UTF-8 for comparison with the WebView's data.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void infoShowsEnglishDisclaimer() throws Exception {
        assertEquals(asset("disclaimer_english.html"), infoShown());
    }

    /**
     * The de qualifier gives a German locale, under which the German disclaimer must load.
     */
    @Test
    @Config(qualifiers = "de")
    public void infoShowsGermanDisclaimerForGermanLocale() throws Exception {
        assertEquals(asset("disclaimer_german.html"), infoShown());
    }
}
