/*
 * Stand-in for the Smaato ad service's banner view, which can't be had here: a plain view that
 * fetches and shows no ad.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SOMABanner extends View {

    public SOMABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setPubID(String pubId) {
    }

    public static void setAdID(String adId) {
    }

    public void setKeywordSearch(String keywords) {
    }

    public void fetchDrawableOnThread() {
    }

    public void nextAd(int seconds) {
    }

    public boolean isDownloadError() {
        return false;
    }
}
