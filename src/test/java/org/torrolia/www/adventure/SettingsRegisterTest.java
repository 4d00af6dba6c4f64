/*
 * Drives the settings screen of MainActivity: registration checks, login and sign-out, deleting a
 * user, uploading a cropped picture, switching language, and the contact, invite and review
 * buttons. Each test opens Home and switches to the settings fragment through settings, then
 * clicks views and reads the dialog text. Server replies come later, so the tests poll with
 * waitUntil. Some tests first create a user on the test server with a GET through get. Account
 * values are compared with "empty", the value GetUserID and getClassNumber hold when there is no
 * user.
 */
package org.torrolia.www.adventure;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsRegisterTest extends AppTestBase {

    @Test
    public void registerShowsTheDialogOfAWrongFieldAndAFullFormGivesAUserID() {
        MainActivity activity = settings();
        click(activity, R.id.ProfileButton);
        // A click on Register in the profile panel opens RegisterFragment.
        click(activity, R.id.RegisterButton);
        assertTrue(screen(activity) instanceof RegisterFragment);
        // Opening the form first shows the table-building message.
        assertEquals(text(R.string.create_table_text), dialogText());
        // The schools table is built 300 ms after its message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Spinner schools = activity.findViewById(R.id.SchoolSpinner);
        // The first city offers three schools and the second offers two.
        assertEquals(3, schools.getCount());
        // The school list follows the city.
        ((Spinner) activity.findViewById(R.id.CitySpinner)).setSelection(1);
        idle();
        assertEquals(2, schools.getCount());

        // With every field empty, the check fails first on the name.
        click(activity, R.id.RegisterButton);
        assertEquals(text(R.string.name_is_empty_text), dialogText());
        type(activity, R.id.UserNameEdit, "Ann");
        type(activity, R.id.ClassNumberEdit, "5");
        type(activity, R.id.ClassLetterEdit, "A");
        type(activity, R.id.EmailEdit, "ann@mail");
        // Once name, class and letter are filled, the check moves on to the email, and this
        // address is rejected.
        click(activity, R.id.RegisterButton);
        assertEquals(text(R.string.email_incorrect_text), dialogText());

        // A complete address, the accepted policy and a chosen school let registration go through.
        type(activity, R.id.EmailEdit, "ann@mail.example");
        ((CheckBox) activity.findViewById(R.id.PolicyCheckBox)).setChecked(true);
        schools.setSelection(1);
        click(activity, R.id.RegisterButton);
        TextView result = activity.findViewById(R.id.ResultText);
        // Waits until a user id replaces "empty" and the result text shows that id.
        waitUntil(() -> !app().getUserID().equals("empty") && result.getText().toString().contains(app().getUserID()));
        assertEquals("Ann", app().getUserName());
        // The school at spinner index 1 of the second city is stored as 202.
        assertEquals(202, app().getSelectedSchoolID());
        assertEquals("5", app().getClassNumber());
        assertEquals("A", app().getClassLetter());
        assertEquals("ann@mail.example", app().getUserEmail());
    }

    @Test
    public void loginNeedsAKnownUserIDAndSignOutClearsTheUser() throws Exception {
        get("https://quiz-server.example/app/add_user.php?uid=other&user_id=pupil1&user_name=Ann&ClassNumber=5");
        MainActivity activity = settings();
        click(activity, R.id.ProfileButton);
        click(activity, R.id.LoginButton);
        // A three-letter login is refused at once with the empty-login message. The unknown login
        // "nobody" gets no_login_text only after the reply arrives, hence the wait.
        login(activity, "abc");
        assertEquals(text(R.string.login_is_empty_text), dialogText());
        login(activity, "nobody");
        TextView result = activity.findViewById(R.id.ResultText);
        waitUntil(() -> result.getText().toString().equals(text(R.string.no_login_text)));

        // A known id fills in the name and class from the server and turns the login button into
        // sign out.
        login(activity, "pupil1");
        TextView shownID = activity.findViewById(R.id.UserIDText2);
        waitUntil(() -> shownID.getText().toString().equals("pupil1"));
        assertEquals("Ann", app().getUserName());
        assertEquals("5", app().getClassNumber());
        TextView loginButton = activity.findViewById(R.id.LoginButton);
        assertEquals(text(R.string.sign_out_text), loginButton.getText().toString());

        // Signing out resets the id and class number to "empty", hides the profile data and
        // restores the sign-in label.
        click(activity, R.id.LoginButton);
        assertEquals("empty", app().getUserID());
        assertEquals("empty", app().getClassNumber());
        assertEquals(View.GONE, activity.findViewById(R.id.ProfileData).getVisibility());
        assertEquals(text(R.string.sign_in_text), loginButton.getText().toString());
    }

    @Test
    public void deleteAsksAndDeletesTheUserOnTheServer() throws Exception {
        get("https://quiz-server.example/app/add_user.php?uid=other&user_id=pupil1&user_name=Ann");
        MainActivity activity = settings();
        click(activity, R.id.ProfileButton);
        click(activity, R.id.LoginButton);
        login(activity, "pupil1");
        waitUntil(() -> app().getUserID().equals("pupil1"));

        // The confirmation dialog names the user, and CustomButton2 confirms the delete.
        click(activity, R.id.DeleteButton);
        assertTrue(dialogText().contains("pupil1"));
        ShadowDialog.getLatestDialog().findViewById(R.id.CustomButton2).performClick();
        // Once the local id is "empty", the delete button is hidden and the server answers no_user
        // for pupil1.
        waitUntil(() -> app().getUserID().equals("empty"));
        assertEquals(View.GONE, activity.findViewById(R.id.DeleteButton).getVisibility());
        assertTrue(get("https://quiz-server.example/app/get_user.php?uid=empty&user_id=pupil1").contains("no_user"));
    }

    @Test
    public void deleteWithoutNetworkKeepsTheUser() {
        app().setUserID("pupil1");
        // With the server down, the confirmed delete ends in the no-internet message and the
        // stored id stays.
        serverDown();
        MainActivity activity = settings();
        click(activity, R.id.ProfileButton);
        click(activity, R.id.DeleteButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.CustomButton2).performClick();
        waitUntil(() -> text(R.string.no_internet_notification).equals(dialogText()));
        assertEquals("pupil1", app().getUserID());
    }

    @Test
    public void userPictureIsCroppedAndUploadedUnderTheUserID() throws Exception {
        app().setUserID("pupil1");
        MainActivity activity = settings();
        click(activity, R.id.ProfileButton);
        // Tapping the user picture asks for an image source.
        click(activity, R.id.UserImage);
        assertEquals(text(R.string.select_image_source_text), dialogText());
        // Registering a gallery activity for ACTION_PICK gives the first source button an activity
        // to start.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "Gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        ShadowDialog.getLatestDialog().findViewById(R.id.CustomButton1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 300 by 200 PNG written to the cache is returned as the picked image.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // Robolectric only records activities that are started, so the crop screen is built from
        // the captured intent and its result is handed back by hand.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop).create().get());
        shadowOf(activity).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        // The upload is done when a file named after the user id appears under the test data
        // folder.
        waitUntil(() -> Files.exists(data.resolve("uploads/user_icons/pupil1.png")));
    }

    @Test
    public void languageButtonRecreatesTheScreenInUkrainianAndRussian() {
        // The JVM default locale is saved and restored in finally, so nothing a language switch
        // does to it reaches later tests.
        Locale before = Locale.getDefault();
        try {
            // The controller is kept because controller.get() returns the recreated activity after
            // each language switch.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            activity.SwitchFragment("settings");
            idle();
            click(activity, R.id.LanguageButton);
            click(activity, R.id.UkrainianLanguage);
            MainActivity ukrainian = controller.get();
            // A different instance shows that the activity was recreated.
            assertNotSame(activity, ukrainian);
            assertEquals("Зареєструватися", ((TextView) ukrainian.findViewById(R.id.RegisterButton)).getText().toString());
            click(ukrainian, R.id.LanguageButton);
            click(ukrainian, R.id.RussianLanguage);
            MainActivity recreated = controller.get();
            assertNotSame(ukrainian, recreated);
            assertEquals("ru", app().getCurrentLocale());
            assertEquals("ru", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertTrue(screen(recreated) instanceof SettingsFragment);
            assertEquals("Регистрация", ((TextView) recreated.findViewById(R.id.RegisterButton)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void contactMessageGoesToTheServer() {
        MainActivity activity = settings();
        click(activity, R.id.ContactButton);
        type(activity, R.id.MessageText, "Hello from Ann");
        // Sending shows the success dialog and hides the contact panel. The message reaches the
        // server later.
        click(activity, R.id.SendMessage);
        assertEquals(text(R.string.support_success_text), dialogText());
        assertEquals(View.GONE, activity.findViewById(R.id.ContactContainer).getVisibility());
        waitUntil(() -> server.supportMessages().stream().anyMatch(m -> m.endsWith("Hello from Ann")));
    }

    @Test
    public void inviteAndReviewOpenTheirIntentsAndSetTheirStatuses() {
        MainActivity activity = settings();
        // Invite starts a chooser that wraps the share intent in EXTRA_INTENT, and it sets the
        // invite status.
        click(activity, R.id.InviteButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(R.string.invite_url), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(app().getStatus("invite"));

        // Review opens the store page for the app's package and sets the review status.
        click(activity, R.id.ReviewButton);
        assertEquals("market://details?id=org.torrolia.www.adventure",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(app().getStatus("review"));
    }

    /**
     * Opens Home and switches straight to the settings fragment.
     */
    private MainActivity settings() {
        MainActivity activity = startMain();
        activity.SwitchFragment("settings");
        idle();
        return activity;
    }

    /**
     * Returns whatever fragment currently fills FragmentContainer.
     */
    private static Object screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Only sets the field's text; no click or idle follows.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Types the login and taps the login button. The same button signs out once a user is logged
     * in.
     */
    private static void login(MainActivity activity, String login) {
        type(activity, R.id.EnteredLoginText, login);
        click(activity, R.id.LoginButton);
    }

    private static String text(int id) {
        return app().getString(id);
    }

    /**
     * Reads the whole response body as UTF-8. The stream is closed by try-with-resources, and any
     * network error propagates to the test.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
