/*
 * Stand-in for the Google Mobile Ads banner, which no registry here serves and which is an ad
 * service, not rebuilt. It keeps the request it was given and the screen's last call, shows a
 * plain placeholder and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdRequest mAdRequest;
    private String mState = "created";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest adRequest) {
        mAdRequest = adRequest;
        mState = "loaded";
        setText("Ad");
    }

    public void resume() {
        mState = "resumed";
    }

    public void pause() {
        mState = "paused";
    }

    public void destroy() {
        mState = "destroyed";
    }

    public AdRequest getAdRequest() {
        return mAdRequest;
    }

    /** created, loaded, resumed, paused or destroyed: the last call the banner had. */
    public String getState() {
        return mState;
    }
}
