// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK), which is not served
// to this build. (The real constructor also takes a cause and a ResponseInfo.)
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, @NonNull String message, @NonNull String domain) {
        super(code, message, domain);
    }
}
