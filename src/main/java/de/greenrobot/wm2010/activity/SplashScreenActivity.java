/*
 * Shows a full-screen splash layout for a fixed delay, then opens the country list and finishes
 * itself so that Back does not return to the splash.
 */
package de.greenrobot.wm2010.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import de.greenrobot.wm2010.R;

public class SplashScreenActivity extends Activity {

    // Splash screen length in ms
    private final int SPLASH_DISPLAY_LENGHT = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);

        // The Handler is created on the main thread, so the runnable runs there after
        // SPLASH_DISPLAY_LENGHT milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashScreenActivity.this, FlagOverviewActivity.class);
                SplashScreenActivity.this.startActivity(mainIntent);
                // Finishing removes the splash from the back stack.
                SplashScreenActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }
}
