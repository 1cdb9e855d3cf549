/*
 * Stand-in for the AdMob ad service's banner view, which can't be had here: a plain view that
 * keeps what the app asks of it and fetches or shows no ad.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private String searchQuery;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestInterval(int seconds) {
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public void requestFreshAd() {
    }

    public String getSearchQuery() {
        return searchQuery;
    }
}
