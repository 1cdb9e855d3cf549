/*
 * Finds the launcher activity through the package manager's launch intent and builds it with that
 * intent. The main looper then runs in simulated time to check the hand-off: nothing has started
 * at 900 ms, and by 1000 ms the overview list has started and the splash is finishing. The list is
 * then built from the intent the splash sent. Each row's country name, small flag resource name
 * and hymn mark are printed to standard output, not asserted.
 */
package de.greenrobot.wm2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import de.greenrobot.wm2010.activity.FlagOverviewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device does: the manifest's launcher activity, then after the splash the
 * flag list, whose rows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenFlagList() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName());

        // 900 ms and then another 100 ms bracket the splash delay: the list must start after 900
        // ms and no later than 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FlagOverviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        FlagOverviewActivity list = Robolectric.buildActivity(FlagOverviewActivity.class, next).setup().get();
        ListView listView = list.getListView();
        System.out.println("After the splash: " + list.getClass().getSimpleName() + ", "
                + listView.getAdapter().getCount() + " rows");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            android.view.View row = listView.getAdapter().getView(i, null, listView);
            ImageView flag = row.findViewById(R.id.ImageViewFlagSmall);
            // Prints the flag's resource entry name, such as a name ending in _small, rather than
            // its numeric id.
            String flagName = app.getResources().getResourceEntryName(shadowOf(flag.getDrawable()).getCreatedFromResId());
            // The mark counts only when VISIBLE.
            boolean mark = row.findViewById(R.id.ImageViewHymnLoaded).getVisibility() == android.view.View.VISIBLE;
            System.out.println("  " + ((TextView) row.findViewById(R.id.TextViewCountryNameList)).getText()
                    + "  [" + flagName + "]" + (mark ? "  hymn loaded" : ""));
        }
    }
}
