// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK), which is not served to
// this build. An empty view: loadAd serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public final class AdView extends FrameLayout {

    public AdView(@NonNull Context context) {
        super(context);
    }

    public AdView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing here; the SDK loads and shows an ad.
     */
    public void loadAd(@NonNull AdRequest adRequest) {
    }
}
