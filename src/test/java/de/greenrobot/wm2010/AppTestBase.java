package de.greenrobot.wm2010;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.greenrobot.net.SharedHttpClient;
import de.greenrobot.wm2010.activity.FlagDetailActivity;
import de.greenrobot.wm2010.activity.FlagOverviewActivity;
import de.greenrobot.wm2010.filehandling.CountryXmlParser;
import de.greenrobot.wm2010.filehandling.MyMediaPlayer;
import de.greenrobot.wm2010.model.Country;

import hymnserver.HymnServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app's screens against the hymn server's stand-in, serving a folder of test mp3 files,
 * with Robolectric's media player playing the device's part.
 */
public abstract class AppTestBase {
    protected static final int HYMN_SIZE = 300 * 1024;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected App app;
    protected File served;
    protected HymnServer server;

    @Before
    public void setUpApp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The country list and the player are kept for the process, as on a device.
        setStatic(CountryXmlParser.class, "isInitialized", false);
        setStatic(MyMediaPlayer.class, "myMediaPlayer", null);
        DataSource.setFileDescriptorTransform((fd, offset) -> "hymn");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("hymn"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        served = temp.newFolder("hymnes");
        server = new HymnServer(served, 0);
        server.start();
        System.setProperty("proxyHost", "127.0.0.1");
        System.setProperty("proxyPort", String.valueOf(server.getPort()));
        SharedHttpClient.getInstance().checkSetProxy();
    }

    @After
    public void tearDownServer() {
        server.stop();
        System.clearProperty("proxyHost");
        System.clearProperty("proxyPort");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Puts a test hymn for the mp3 identifier into the folder that the server serves. */
    protected byte[] serve(String mp3Identifier) throws IOException {
        byte[] data = new byte[HYMN_SIZE];
        new Random(mp3Identifier.hashCode()).nextBytes(data);
        Files.write(new File(served, mp3Identifier + ".mp3").toPath(), data);
        return data;
    }

    /** Stores a hymn as a finished download does, before the country list is read. */
    protected File store(String mp3Identifier) throws IOException {
        Country country = new Country();
        country.setMp3Identifier(mp3Identifier);
        File file = app.getHymnFileStorage().fileFor(country);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(serve(mp3Identifier));
        }
        return file;
    }

    protected Country country(String mp3Identifier) {
        return CountryXmlParser.getCountryList(app).get(position(mp3Identifier));
    }

    protected int position(String mp3Identifier) {
        int i = 0;
        for (Country country : CountryXmlParser.getCountryList(app)) {
            if (country.getMp3Identifier().equals(mp3Identifier)) {
                return i;
            }
            i++;
        }
        throw new IllegalArgumentException(mp3Identifier);
    }

    protected ActivityController<FlagOverviewActivity> openList() {
        return Robolectric.buildActivity(FlagOverviewActivity.class).setup();
    }

    /** Taps the country's row and builds the screen that the tap asks for, not yet created. */
    protected ActivityController<FlagDetailActivity> openDetail(FlagOverviewActivity list, String mp3Identifier) {
        ListView listView = list.getListView();
        int position = position(mp3Identifier);
        listView.performItemClick(null, position, listView.getAdapter().getItemId(position));
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(FlagDetailActivity.class, intent);
    }

    protected boolean hymnMarkShown(FlagOverviewActivity list, String mp3Identifier) {
        ListView listView = list.getListView();
        View row = listView.getAdapter().getView(position(mp3Identifier), null, listView);
        return row.findViewById(R.id.ImageViewHymnLoaded).getVisibility() == View.VISIBLE;
    }

    /** Presses a button of the latest alert dialog, AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper a task at a time until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int idle = 0; !condition.getAsBoolean(); ) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (idle++ < 500) {
                Thread.sleep(20);
            } else {
                fail("timed out");
            }
        }
    }
}
