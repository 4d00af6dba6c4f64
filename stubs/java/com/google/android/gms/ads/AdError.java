// Stand-in for com.google.android.gms.ads.AdError (Google Mobile Ads SDK), which is not served to
// this build.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdError {

    /**
     * Arguments are dropped; the SDK's AdError keeps them for getCode and getMessage.
     */
    public AdError(int code, @NonNull String message, @NonNull String domain) {
    }
}
