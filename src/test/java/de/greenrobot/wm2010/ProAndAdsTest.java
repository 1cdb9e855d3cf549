/*
 * Checks the detail screen's extra actions and the ad area. The wallpaper and ringtone menu items
 * show a buy-pro dialog whose positive button opens the pro version's market search.
 * setCurrentFlagAsBackground and setCurrentHymnAsRingtone are called directly to check their
 * results. These are the flag as system wallpaper, and half the stored hymn registered with the
 * media provider as default ringtone. The ad container first holds the pro banner and after about
 * seven seconds an AdView with a search query.
 */
package de.greenrobot.wm2010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;

import de.greenrobot.wm2010.activity.FlagDetailActivity;
import de.greenrobot.wm2010.activity.FlagOverviewActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The pro-only detail actions, and the ads of the free version. */
@RunWith(RobolectricTestRunner.class)
public class ProAndAdsTest extends AppTestBase {
    /**
     * Market search URI for the pro package, expected both from the buy dialog and from the pro
     * banner.
     */
    private static final String MARKET = "market://search?q=pname:de.greenrobot.wm2010.pro";

    /**
     * Stores the hymn first, then waits for the play/pause button so loading from disk is done
     * before the test acts.
     */
    private FlagDetailActivity openStored(String mp3Identifier) throws Exception {
        store(mp3Identifier);
        FlagDetailActivity detail = openDetail(openList().get(), mp3Identifier).setup().get();
        waitFor(() -> detail.findViewById(R.id.ButtonButtonPlayPause).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void wallpaperAndRingtoneAskToBuyProVersion() throws Exception {
        FlagDetailActivity detail = openStored("italien");
        // Items 11 and 12 take the same path: the negative answer starts nothing, and the positive
        // one starts a VIEW of MARKET.
        for (int item : new int[] {11, 12}) {
            shadowOf(detail).clickMenuItem(item);
            assertEquals(app.getString(R.string.proVersion_buy_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertNull(shadowOf(detail).getNextStartedActivity());
            shadowOf(detail).clickMenuItem(item);
            answer(AlertDialog.BUTTON_POSITIVE);
            Intent market = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals(Uri.parse(MARKET), market.getData());
        }
        // Neither answer may set the system wallpaper.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void flagBecomesWallpaper() throws Exception {
        FlagDetailActivity detail = openStored("deutschland");
        // Called directly, without the buy-pro dialog the menu shows.
        detail.setCurrentFlagAsBackground();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(300, wallpaper.getWidth());
        // The pixel at the middle of the 300-wide bitmap, (150, 100), is compared with a fixed
        // ARGB value.
        assertEquals(0xffffce00, wallpaper.getPixel(150, 100));
    }

    @Test
    public void halfTheHymnBecomesDefaultRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under the authority media, so the screen's MediaStore insert
        // lands in media.rows.
        LegacyMediaProvider media = Robolectric.buildContentProvider(LegacyMediaProvider.class).create("media").get();
        FlagDetailActivity detail = openStored("italien");
        byte[] hymn = Files.readAllBytes(app.getHymnFileStorage().fileFor(country("italien")).toPath());

        assertTrue(detail.setCurrentHymnAsRingtone());
        File ringtone = new File(Environment.getExternalStorageDirectory(), "ringtones/WM2010_ringtone.mp3");
        // The ringtone file holds the hymn's first HYMN_SIZE / 2 bytes.
        assertArrayEquals(Arrays.copyOf(hymn, HYMN_SIZE / 2), Files.readAllBytes(ringtone.toPath()));
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals(ringtone.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("WM2010 National Anthem", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Id 1 is what LegacyMediaProvider gave the single inserted row.
        assertEquals(1, ContentUris.parseId(uri));
    }

    @Test
    public void noRingtoneWithoutStoredHymn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // japan is not served, so the screen toasts an error and has no file; the ringtones folder
        // must then never be created.
        FlagDetailActivity detail = openDetail(openList().get(), "japan").setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(detail.setCurrentHymnAsRingtone());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ringtones").exists());
    }

    /**
     * The ad shown is the first child of advert_container.
     */
    private static View advert(Activity activity) {
        return ((LinearLayout) activity.findViewById(R.id.advert_container)).getChildAt(0);
    }

    /**
     * Runs main-looper tasks due within the given seconds of simulated time.
     */
    private static void clock(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void proBannerThenAdMobWithKeywords() throws Exception {
        FlagOverviewActivity list = openList().get();
        assertEquals(R.id.TextViewGetProVersion, advert(list).getId());
        ((View) advert(list).getParent()).performClick();
        assertEquals(Uri.parse(MARKET), shadowOf(list).getNextStartedActivity().getData());
        clock(7);
        // After seven seconds an AdView queried with keywordsForAds takes the slot, and the same
        // click then starts nothing.
        assertEquals(app.getString(R.string.keywordsForAds), ((AdView) advert(list)).getSearchQuery());
        ((View) advert(list).getParent()).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        FlagDetailActivity detail = openStored("italien");
        assertEquals(R.id.TextViewGetProVersion, advert(detail).getId());
        clock(7);
        // On the detail screen the query is the country's name.
        assertEquals("Italy", ((AdView) advert(detail)).getSearchQuery());
    }

    @Test
    public void closedScreenLeavesNoAdPending() {
        ActivityController<FlagOverviewActivity> list = openList();
        // Destroyed before the seven-second switch, the list must still show the pro banner after
        // the clock runs.
        list.pause().stop().destroy();
        clock(7);
        assertEquals(R.id.TextViewGetProVersion, advert(list.get()).getId());
    }
}
