/*
 * Receives push messages. A data payload is stored locally and rebroadcast inside the app as a new
 * chat message. A notification payload is shown as a system notification that opens MainActivity.
 * A message carrying both payloads takes both paths, and refreshed tokens are saved on the
 * application object.
 */
package org.torrolia.www.adventure.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.torrolia.www.adventure.GlobalClass;
import org.torrolia.www.adventure.MainActivity;
import org.torrolia.www.adventure.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Acts only when a user id is stored, meaning it is not the text "empty", and that user does
     * not own the message; messages owned by the current user are skipped.
     */
    private void handleNow(Map<String, String> message) {
        final GlobalClass globalClass = (GlobalClass) getApplicationContext();
        if (!globalClass.getUserID().equals("empty")) {
            // String.valueOf turns a missing key into the text "null", so an absent field is
            // compared, stored and broadcast as "null".
            if (!globalClass.getUserID().equals(String.valueOf(message.get("message_owner")))) {
                globalClass.InsertMessageInDB(String.valueOf(message.get("message_id")),
                        String.valueOf(message.get("sender_id")),
                        String.valueOf(message.get("receiver_id")),
                        String.valueOf(message.get("class_room")),
                        String.valueOf(message.get("message")),
                        String.valueOf(message.get("timestamp")),
                        String.valueOf(message.get("message_owner")),
                        String.valueOf(message.get("message_user_name")));

                // Broadcast with action "Broadcast", so receivers filter on that action and check
                // INTENT_TYPE. The extras repeat the stored fields except message_id.
                Intent intent = new Intent("Broadcast");
                intent.putExtra("INTENT_TYPE", "NewMessage");
                intent.putExtra("sender_id", String.valueOf(message.get("sender_id")));
                intent.putExtra("receiver_id", String.valueOf(message.get("receiver_id")));
                intent.putExtra("class_room", String.valueOf(message.get("class_room")));
                intent.putExtra("message", String.valueOf(message.get("message")));
                intent.putExtra("timestamp", String.valueOf(message.get("timestamp")));
                intent.putExtra("message_owner", String.valueOf(message.get("message_owner")));
                intent.putExtra("message_user_name", String.valueOf(message.get("message_user_name")));
                sendBroadcast(intent);
            }
        }
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE gives the PendingIntent
        // the explicit mutability flag that recent Android versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, where a notification needs one; creating a
        // channel that already exists has no effect, so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The fixed id 0 makes each new notification replace the one still shown.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("my_log", "From: " + remoteMessage.getFrom());

        // The data and notification checks are independent rather than else-if, so both can run
        // for one message.
        if (remoteMessage.getData().size() > 0) {
            Log.i("my_log", "Message data payload: " + remoteMessage.getData());
            handleNow(remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.i("my_log", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        final GlobalClass globalClass = (GlobalClass) getApplicationContext();
        // The token is only handed to the application object's setter; nothing else happens here.
        globalClass.setFirebaseToken(token);
    }
}
