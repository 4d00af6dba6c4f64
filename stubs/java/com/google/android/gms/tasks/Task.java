// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API), which is not
// served to this build. Only the members the app calls. Every stand-in task is already complete;
// a listener added to it is called on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result; throws when the task failed, as the real one does. */
    public abstract TResult getResult();

    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);

    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull Activity activity,
                                                        @NonNull OnCompleteListener<TResult> listener);
}
