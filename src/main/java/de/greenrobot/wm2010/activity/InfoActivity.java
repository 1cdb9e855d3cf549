/*
 * Shows a bundled HTML disclaimer in a WebView, picking the German asset when the device locale
 * names the same language as German and the English one otherwise. The chosen asset is read
 * completely as UTF-8 by readString and passed to the WebView as a string.
 */
package de.greenrobot.wm2010.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import de.greenrobot.MyLog;
import de.greenrobot.wm2010.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

public class InfoActivity extends Activity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_screen);

        WebView webView = (WebView) findViewById(R.id.webview);
        Configuration conf = getResources().getConfiguration();
        Locale loc = conf.locale;
        try {
            // Both assets are opened whatever the locale; if opening or reading fails, the error
            // is logged and the WebView stays empty.
            InputStream websiteEnglish = getAssets().open("disclaimer_english.html");
            InputStream websiteGerman = getAssets().open("disclaimer_german.html");
            // Both display names come out in the same default language, so any German locale such
            // as de_AT or de_DE matches.
            if (loc.getDisplayLanguage().equals(Locale.GERMAN.getDisplayLanguage())) {
                webView.loadData(readString(websiteGerman), "text/html", "utf-8");
            } else {
                webView.loadData(readString(websiteEnglish), "text/html", "utf-8");
            }
            websiteEnglish.close();
            websiteGerman.close();
        } catch (IOException e) {
            MyLog.e("Error displaying info page: ", e);
        }

        // Transparent, so the layout's background shows behind the page.
        webView.setBackgroundColor(0);
    }

    /**
     * Reads chunks of up to 2048 chars until read returns -1, appending only the n chars actually
     * read; 5000 chars arrive as 2048, 2048 and 904.
     */
    private String readString(InputStream is) throws IOException {
        char[] buf = new char[2048];
        Reader r = new InputStreamReader(is, "UTF-8");
        StringBuilder s = new StringBuilder();
        while (true) {
            int n = r.read(buf);
            if (n < 0)
                break;
            s.append(buf, 0, n);
        }
        return s.toString();
    }
}
