/*
 * Reads the app's settings, bundled as the asset app.properties, into a Properties object and
 * turns any I/O failure into an unchecked exception.
 */
package de.greenrobot.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppUtils {

    /** Loads the app's settings from the assets file app.properties. */
    public static Properties loadProperties(AssetManager assets) {
        Properties properties = new Properties();
        try {
            InputStream in = assets.open("app.properties");
            try {
                properties.load(in);
            } finally {
                // Closed in finally so that the asset stream is released even when parsing fails.
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not load app.properties", e);
        }
        return properties;
    }
}
