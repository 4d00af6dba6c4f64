// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication), which is not served
// to this build: the result type of FirebaseAuth.signInAnonymously().
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {

    @Nullable
    FirebaseUser getUser();
}
