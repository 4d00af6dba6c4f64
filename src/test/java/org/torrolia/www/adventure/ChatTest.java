/*
 * Drives the chat screen against the local backend. Users are registered over HTTP as another
 * device would do it, the app's login fields are set directly, and rooms and users are tapped in
 * UserList. The tests cover a direct message seen from both sides, sending with no conversation
 * open, a picture message through the gallery and uCrop, a crop result after the activity is
 * recreated, data and notification pushes, the missing server, the emoji keyboard, the contest
 * room and the invite row. awaitList treats a new item-click listener on the list as the sign that
 * loading has finished. Pushes are built with a counter for message_id.
 */
package org.torrolia.www.adventure;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.torrolia.www.adventure.data.AdventureDbHelper;
import org.torrolia.www.adventure.service.MyFirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

    /** GET on one of the backend's scripts, as another device would call it. */
    private String api(String script, String query) throws IOException {
        // Calls the local server directly, not through the redirect, with the app's host name as
        // the first path segment.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/quiz-server.example/app/"
                + script + "?" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a user of school 12, class 5 on the server. */
    private void register(String login, String name) throws IOException {
        // School 12, class 5 must match logIn below, so both users share the class room "12_5".
        api("add_user.php", "uid=uid-" + login + "&user_id=" + login + "&user_name=" + name
                + "&SelectedSchoolID=12&ClassNumber=5");
    }

    /** Sets the user fields as the app does after a login. */
    private static void logIn(String login, String name) {
        app().setUserID(login);
        app().setUserName(name);
        // Together with class "5", this makes the room key "12_5" that the list and the pushes
        // use.
        app().setSelectedSchoolID(12);
        app().setClassNumber("5");
    }

    /** Opens the chat from Home and waits until the rooms and users can be tapped. */
    private static ListView openChat(MainActivity activity) {
        activity.findViewById(R.id.ChatButton).performClick();
        return awaitList(activity, null);
    }

    private static ListView awaitList(MainActivity activity, AdapterView.OnItemClickListener before) {
        ListView users = activity.findViewById(R.id.UserList);
        // With before null, any listener will do. After a Back the old listener is still set, so
        // passing it makes the wait last until a reload installs a new one.
        waitUntil(() -> users.getOnItemClickListener() != null && users.getOnItemClickListener() != before);
        return users;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String lastText(MainActivity activity) {
        ListView messages = activity.findViewById(R.id.MessageList);
        // The last row holds the newest message.
        TextView text = row(messages, messages.getAdapter().getCount() - 1).findViewById(R.id.EmojiUserTextView);
        return text.getText().toString();
    }

    /**
     * JUnit makes a new test object for each test, so the ids start at 900 in every test and
     * differ within one.
     */
    private int pushId = 900;

    private RemoteMessage push(String sender, String receiver, String room, String text, String owner) {
        // The timestamp is the current local time in the format built here.
        return new RemoteMessage.Builder("app").addData("message_id", String.valueOf(pushId++)).addData("sender_id", sender)
                .addData("receiver_id", receiver).addData("class_room", room).addData("message", text)
                .addData("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).addData("message_owner", owner)
                .addData("message_user_name", "Bob").build();
    }

    @Test
    public void classmatesExchangeADirectMessage() throws IOException {
        register("alice01", "Alice");
        register("bobby01", "Bob");
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        ListView users = openChat(activity);
        // support room, contest room, class room, Bob, invite
        assertEquals(5, users.getAdapter().getCount());
        // Position 2 is the class room, keyed as school_class.
        assertEquals("12_5", users.getAdapter().getItem(2));
        assertEquals("Bob", ((TextView) row(users, 3).findViewById(R.id.ListviewUserName)).getText().toString());
        assertEquals("invite_friend", users.getAdapter().getItem(4));

        // Position 3 opens the conversation with Bob.
        users.performItemClick(null, 3, 3);
        ListView messages = activity.findViewById(R.id.MessageList);
        // A send with an empty text box adds no row, which the next assertion checks.
        activity.findViewById(R.id.SendMessageButton).performClick();
        assertEquals(0, messages.getAdapter().getCount());
        ((TextView) activity.findViewById(R.id.EmojiEditUserText)).setText("Hello Bob");
        activity.findViewById(R.id.SendMessageButton).performClick();
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("Hello Bob", lastText(activity));
        // The row gets the delivered drawable only after the send answers, so this polls.
        waitUntil(() -> shadowOf(((ImageView) row(messages, 0).findViewById(R.id.DeliveredIcon)).getDrawable())
                .getCreatedFromResId() == R.drawable.delivered);

        // Bob's device: an empty chat table, Bob logged in; Back returns to the reloaded list.
        try (android.database.sqlite.SQLiteDatabase db = new AdventureDbHelper(app()).getWritableDatabase()) {
            // Empties the local chat table, so the message Bob sees has to come from the server.
            db.delete("chat", null, null);
        }
        logIn("bobby01", "Bob");
        // Kept so awaitList can tell when the list has reloaded after Back.
        AdapterView.OnItemClickListener before = users.getOnItemClickListener();
        activity.onBackPressed();
        // The list is visible at once, and its reload is then awaited.
        assertEquals(View.VISIBLE, users.getVisibility());
        awaitList(activity, before);
        // In Bob's list, position 3 is now Alice.
        assertEquals("Alice", ((TextView) row(users, 3).findViewById(R.id.ListviewUserName)).getText().toString());
        users.performItemClick(null, 3, 3);
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals("Hello Bob", lastText(activity));
        // The message row shows the sender's name, Alice.
        assertEquals("Alice", ((TextView) row(messages, 0).findViewById(R.id.UserNameText)).getText().toString());

        // Back in a conversation goes to the list, Back on the list hides the chat.
        activity.onBackPressed();
        // The first Back leaves the conversation, the second hides the chat fragment.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.chatFragment).isHidden());
    }

    @Test
    public void sendOnTheUsersListNeitherCrashesNorSends() throws IOException {
        register("alice01", "Alice");
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        // Only the list is open and no conversation has been chosen.
        openChat(activity);
        ((TextView) activity.findViewById(R.id.EmojiEditUserText)).setText("Hello");
        activity.findViewById(R.id.SendMessageButton).performClick();
        // Lets any task the send might have started finish before the server is asked.
        tasksDone();
        // no_new_messages from the server means nothing was stored for room 12_5.
        assertTrue(api("chat_get_messages.php", "id=100&class_room=12_5&message_id=0").contains("no_new_messages"));
    }

    /** The gallery's answer: an 800x600 PNG. */
    private static Intent photo() throws IOException {
        // Written to the cache folder and handed back as a file URI, as a gallery's result would
        // be.
        File photo = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(photo));
    }

    @Test
    public void pictureMessageIsCroppedUploadedAndSent() throws IOException {
        register("alice01", "Alice");
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        // Position 2 opens the class-room conversation.
        openChat(activity).performItemClick(null, 2, 2);
        activity.findViewById(R.id.LoadImageButton).performClick();
        idle();
        // Registers a gallery activity for the pick intent, so the app's ACTION_PICK has an
        // activity to resolve to.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "gallery.app.Pick";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // The button in the dialog that LoadImageButton opened, which must start the pick for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.CustomButton1).performClick();
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picked.intent.getAction());

        // The 800x600 photo comes back as the pick result, and the app then starts the crop
        // activity.
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, photo());
        idle();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Runs UCropActivity for real on the app's intent and passes its result code and data
        // back, as the system would.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        ListView messages = activity.findViewById(R.id.MessageList);
        assertEquals(1, messages.getAdapter().getCount());
        waitUntil(() -> shadowOf(((ImageView) row(messages, 0).findViewById(R.id.DeliveredIcon)).getDrawable())
                .getCreatedFromResId() == R.drawable.delivered);
        // Exactly one file lands in the temporary data folder's uploads/user_images.
        File[] uploaded = data.resolve("uploads/user_images").toFile().listFiles();
        assertEquals(1, uploaded.length);
        // The stored message holds the media URL built from the uploaded file's name.
        assertTrue(api("chat_get_messages.php", "id=100&class_room=12_5&message_id=0")
                .contains("https://media.example/app/user_images/" + uploaded[0].getName()));
        // The room read back from the chat table shows the sent picture as an image row.
        activity.onBackPressed();
        // Reopening the class room reads it from the local chat table.
        awaitList(activity, null).performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, row(messages, 0).findViewById(R.id.ImageMessage).getVisibility());
    }

    @Test
    public void cropResultAfterTheActivityIsRecreatedDoesNotCrash() throws IOException {
        register("alice01", "Alice");
        logIn("alice01", "Alice");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        openChat(controller.get()).performItemClick(null, 2, 2);
        // Hands the gallery result straight to onActivityResult, which makes the app start the
        // crop.
        controller.get().onActivityResult(2, Activity.RESULT_OK, photo());
        ShadowActivity.IntentForResult crop = shadowOf(controller.get()).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // recreate() replaces the activity, so the crop result reaches a new instance that never
        // opened the conversation.
        MainActivity activity = controller.recreate().get();
        // Uses the request code the app chose for the crop.
        activity.onActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The conversation is gone with the old screen, so the picture is not sent; the list reloads.
        awaitList(activity, null);
        tasksDone();
        assertTrue(api("chat_get_messages.php", "id=100&class_room=12_5&message_id=0").contains("no_new_messages"));
    }

    @Test
    public void pushIsShownInTheOpenConversation() throws IOException {
        register("alice01", "Alice");
        register("bobby01", "Bob");
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        openChat(activity).performItemClick(null, 3, 3);
        // Creates the messaging service the way the system would.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Sender 101 to receiver 100 with room "empty" is a direct message, so it joins the open
        // conversation with Bob.
        service.onMessageReceived(push("101", "100", "empty", "Hi Alice", "bobby01"));
        idle();
        assertEquals("Hi Alice", lastText(activity));
        // A class-room message is not added to the direct conversation.
        service.onMessageReceived(push("101", "0", "12_5", "Hi class", "bobby01"));
        idle();
        // The count stays 1, so the class-room push was not added.
        assertEquals(1, ((ListView) activity.findViewById(R.id.MessageList)).getAdapter().getCount());
    }

    @Test
    public void pushWhileTheChatIsClosedLightsTheIconAndIsStored() throws IOException {
        register("alice01", "Alice");
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        View icon = activity.findViewById(R.id.NewMessageIcon);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A support-room push leaves the new-message icon hidden, while a class-room push shows
        // it.
        service.onMessageReceived(push("101", "0", "support_room", "Support", "bobby01"));
        idle();
        assertEquals(View.GONE, icon.getVisibility());
        service.onMessageReceived(push("101", "0", "12_5", "Hi class", "bobby01"));
        idle();
        assertEquals(View.VISIBLE, icon.getVisibility());

        openChat(activity).performItemClick(null, 2, 2);
        // Opening the room clears the icon and shows the message stored while the chat was closed.
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals("Hi class", lastText(activity));
        service.onMessageReceived(push("101", "0", "12_5", "Again", "bobby01"));
        // The echo of one's own message is dropped.
        service.onMessageReceived(push("100", "0", "12_5", "Mine", "alice01"));
        idle();
        // "Again" is still last because "Mine", owned by the logged-in alice01, was dropped.
        assertEquals("Again", lastText(activity));

        // Back to the list, then Back hides the chat and goes home: a push lights the icon again.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        // The second Back returns to the home fragment.
        assertEquals("home", activity.current_fragment);
        service.onMessageReceived(push("101", "0", "12_5", "Later", "bobby01"));
        idle();
        // With the chat closed again, the icon lights up for the new push.
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void notificationPushPostsANotification() {
        Bundle bundle = new Bundle();
        // A bundle with a gcm.n.body key is a notification push carrying this body text.
        bundle.putString("gcm.n.body", "A new tournament starts soon");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted.
        assertEquals(1, posted.size());
        assertEquals("A new tournament starts soon", shadowOf(posted.get(0)).getContentText().toString());
        // From target SDK 31 a PendingIntent must be marked (im)mutable, or creating it throws.
        assertTrue(shadowOf(posted.get(0).contentIntent).isImmutable());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutServerTheChatShowsNoInternet() {
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        serverDown();
        // The server is stopped before Chat is tapped, so loading the rooms fails.
        activity.findViewById(R.id.ChatButton).performClick();
        String expected = activity.getString(R.string.no_internet_notification);
        waitUntil(() -> expected.equals(dialogText()));
    }

    /** The system keyboard, answering that it is shown (Robolectric's drops the answer). */
    @Implements(InputMethodManager.class)
    public static class ShownKeyboard extends ShadowInputMethodManager {
        @Implementation
        @Override
        protected boolean showSoftInput(View view, int flags, ResultReceiver answer) {
            // Answering through the receiver lets the app go on as if the keyboard were up, and
            // super still records the call.
            if (answer != null) answer.send(InputMethodManager.RESULT_UNCHANGED_SHOWN, null);
            return super.showSoftInput(view, flags, answer);
        }
    }

    @Test
    @Config(shadows = ShownKeyboard.class)
    public void emojiButtonOpensTheEmojiKeyboard() throws IOException {
        register("alice01", "Alice");
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        openChat(activity).performItemClick(null, 2, 2);
        activity.findViewById(R.id.ShowEmojiButton).performClick();
        // Advances the main looper's clock by one second, running work the emoji button posted for
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The emoji keyboard is shown as a popup window.
        android.widget.PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }

    @Test
    public void contestRoomShowsTheServerMessageAndInviteRowShares() throws IOException {
        register("alice01", "Alice");
        logIn("alice01", "Alice");
        MainActivity activity = startMain();
        ListView users = openChat(activity);
        users.performItemClick(null, 1, 1);
        // The contest room answers with a server message starting with this line.
        waitUntil(() -> dialogText() != null && dialogText().startsWith("The contest room is open.\n"));
        activity.onBackPressed();
        // Passes the current listener, so the wait lasts until the list has reloaded.
        users = awaitList(activity, users.getOnItemClickListener());
        // The last row is the invite row.
        users.performItemClick(null, users.getAdapter().getCount() - 1, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose text is the invite URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.invite_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
