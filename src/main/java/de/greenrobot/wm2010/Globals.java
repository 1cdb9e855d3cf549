/*
 * Holds the App statically; getApp returns null until App.onCreate has called onCreate.
 */
package de.greenrobot.wm2010;

/**
 * Global vars.
 */
public class Globals {

    private static App app;

    public static void onCreate(App app) {
        Globals.app = app;
    }

    public static App getApp() {
        return app;
    }

}
