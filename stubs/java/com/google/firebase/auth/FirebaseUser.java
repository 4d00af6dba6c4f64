// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication), which is not
// served to this build. Only the members the app calls.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public abstract class FirebaseUser {

    @NonNull
    public abstract String getUid();
}
