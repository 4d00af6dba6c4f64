// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK), which is not served to
// this build. Only the members the app calls.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {

    protected AdRequest(@NonNull Builder builder) {
    }

    public static class Builder {

        public Builder() {
        }

        @NonNull
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
