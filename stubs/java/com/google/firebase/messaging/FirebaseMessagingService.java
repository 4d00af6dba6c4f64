// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
// which is not served to this build. Nothing delivers messages; a run or test hands a
// RemoteMessage to onMessageReceived of the app's subclass itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onNewToken(@NonNull String token) {
    }

    /**
     * Null here; the SDK's service returns a binder.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
