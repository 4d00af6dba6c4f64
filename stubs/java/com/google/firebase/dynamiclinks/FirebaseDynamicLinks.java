// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (Firebase Dynamic Links),
// which is not served to this build.
package com.google.firebase.dynamiclinks;

import androidx.annotation.NonNull;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    @NonNull
    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    @NonNull
    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
