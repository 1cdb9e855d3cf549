/*
 * Android application class that, at process start, sets the log tag, creates the shared HTTP
 * client and hymn file storage, then registers itself in Globals for static access.
 */
package de.greenrobot.wm2010;

import android.app.Application;

import de.greenrobot.MyLog;
import de.greenrobot.net.SharedHttpClient;
import de.greenrobot.wm2010.filehandling.HymnFileStorage;

public class App extends Application {

    private SharedHttpClient sharedHttpClient;

    private HymnFileStorage hymnFileStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.TAG = "WM2010";
        sharedHttpClient = SharedHttpClient.initInstance("WM2010 Android", 20);
        hymnFileStorage = new HymnFileStorage(this);
        // Registered last, so Globals.getApp() returns an app whose fields are already set.
        Globals.onCreate(this);
    }

    public SharedHttpClient getSharedHttpClient() {
        return sharedHttpClient;
    }

    public HymnFileStorage getHymnFileStorage() {
        return hymnFileStorage;
    }

    public boolean isProVersion() {
        // True only for a package name ending in pro.
        return getPackageName().endsWith("pro");
    }

    public boolean isDisplaySoma() {
        return false;
    }

}
