/*
 * Stand-in for the ads SDK's banner view: a plain view that the layout inflates. It loads and shows
 * no ad; it only keeps the last request that it was asked to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest mLastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the request; the SDK's view fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        mLastRequest = request;
    }

    public AdRequest getLastRequest() {
        return mLastRequest;
    }
}
