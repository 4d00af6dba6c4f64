/*
 * Drives MainActivity's Achievements and Certificates screens end to end against AppTestBase's
 * server. Helpers call the backend scripts directly to seed users and results, as another device
 * would. They log the app in by registering a user and copying the same profile into GlobalClass.
 * Each test opens the Quiz screen and one of its buttons and waits for the background replies. It
 * then checks lists, images, saved files, started intents or the no-internet notices.
 */
package org.torrolia.www.adventure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.torrolia.www.adventure.service.SendResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends AppTestBase, whose server, data folder and helpers (app, startMain, idle, waitUntil,
 * tasksDone, dialogText, serverDown) the tests here use.
 */
public class AchievementsCertificatesTest extends AppTestBase {

    /** GET on one of the backend's scripts, as another device would call it. */
    private String api(String script, String query) throws IOException {
        // The script path repeats the host and path that the app's own requests use, placed under
        // the test server's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/quiz-server.example/app/"
                + script + "?" + query).openConnection();
        // Reading the whole body completes the request, and try-with-resources closes the stream.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void register(String login, String name, int school, String classNumber) throws IOException {
        // Only school and class are sent, with class letter A; login and name go in unencoded, so
        // callers pass plain ASCII values.
        api("add_user.php", "uid=uid-" + login + "&user_id=" + login + "&user_name=" + name
                + "&SelectedSchoolID=" + school + "&ClassNumber=" + classNumber + "&ClassLetter=A");
    }

    /** Registers the user on the server and stores it in the app as a login does. */
    private void logIn(String login, String name) throws IOException {
        // School 12, class 5 and letter A match what the setters below store, so this user falls
        // into the same class and school lists on the server.
        register(login, name, 12, "5");
        app().setUserID(login);
        app().setUserName(name);
        app().setSelectedSchoolID(12);
        app().setClassNumber("5");
        app().setClassLetter("A");
    }

    /** Opens Quiz, then the given Quiz button (the welcome dialog of a first start closed). */
    private MainActivity open(int button, MainActivity activity) {
        // A null activity starts a new MainActivity and closes its first-start dialog; an activity
        // that is passed in is reused as it is.
        if (activity == null) {
            activity = startMain();
            activity.CloseDialog();
        }
        activity.findViewById(R.id.QuizButton).performClick();
        // idle lets the main looper carry out the screen change before the next click.
        idle();
        activity.findViewById(button).performClick();
        idle();
        return activity;
    }

    private static String cell(ListView list, int row, int id) {
        // Each row is built fresh from the adapter, so its cells can be read without the list
        // being laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void achievementsListTheResultsSentEarlier() throws IOException {
        logIn("alice01", "Alice");
        // Seeded data: Bob shares alice01's school 12 and class 5, Carol is in school 12 but class
        // 6, and Dave is in school 13.
        register("bobby01", "Bob", 12, "5");
        register("carol01", "Carol", 12, "6");
        register("dave001", "Dave", 13, "5");
        api("add_result.php", "user_id=bobby01&test_id=7&result=90&type=usual");
        api("add_result.php", "user_id=carol01&test_id=7&result=95&type=usual");
        // Carol's total becomes 95 + 50 = 145, above Alice's 60 + 80 = 140 and Bob's 90, which
        // puts her at the top of the school list.
        api("add_result.php", "user_id=carol01&test_id=8&result=50&type=usual");
        api("add_result.php", "user_id=dave001&test_id=7&result=100&type=usual");
        MainActivity activity = startMain();
        activity.CloseDialog();
        new SendResults(activity, "alice01", 7, 60, "usual", "fragment", 0, 0).execute();
        new SendResults(activity, "alice01", 31, 80, "contest", "main", 1, 0).execute();
        // Waits until the contest result, the 1 and 0 pair passed to the second SendResults, is
        // marked sent before the lists are opened.
        waitUntil(() -> app().getTournamentResultSent(1, 0));

        open(R.id.AchievementsButton, activity);
        ListView contest = activity.findViewById(R.id.ContestList);
        ListView classList = activity.findViewById(R.id.ClassList);
        ListView school = activity.findViewById(R.id.SchoolList);
        // Each of the three adapters is set separately, so the test waits until all three exist.
        waitUntil(() -> contest.getAdapter() != null && classList.getAdapter() != null && school.getAdapter() != null);
        assertEquals(1, contest.getAdapter().getCount());
        // Only the contest result appears in the contest list, so its single row shows 80.
        assertEquals("80", cell(contest, 0, R.id.ListviewGlobalRating));
        // Class 5 of school 12, best rating first; Alice has two tests (60 + 80).
        assertEquals(2, classList.getAdapter().getCount());
        assertEquals("Alice", cell(classList, 0, R.id.ListviewUserName));
        assertEquals("140", cell(classList, 0, R.id.ListviewGlobalRating));
        // Bob's row carries position 2, his 90 behind Alice's 140.
        assertEquals("2", cell(classList, 1, R.id.ListviewPosition));
        assertEquals("Bob", cell(classList, 1, R.id.ListviewUserName));
        // The whole school 12, Dave's school 13 not.
        assertEquals(3, school.getAdapter().getCount());
        assertEquals("Carol", cell(school, 0, R.id.ListviewUserName));
        String summary = ((TextView) activity.findViewById(R.id.ResultText)).getText().toString();
        assertTrue(summary, summary.endsWith(" 2\n" + app().getString(R.string.achievements_part_2_text) + " 140"));

        activity.findViewById(R.id.ShowSchoolList).performClick();
        // Choosing the school list shows it and hides the contest list.
        assertEquals(View.VISIBLE, school.getVisibility());
        assertEquals(View.GONE, contest.getVisibility());
    }

    @Test
    public void achievementsWithoutResultsLeaveTheListsEmpty() throws IOException {
        logIn("alice01", "Alice");
        MainActivity activity = open(R.id.AchievementsButton, null);
        ListView contest = activity.findViewById(R.id.ContestList);
        TextView summary = activity.findViewById(R.id.ResultText);
        // tasksDone lets the queued background work finish before anything is checked.
        tasksDone();
        // Empty results must raise no dialog at all, not even the no-internet one.
        assertNull(dialogText());
        assertEquals("", summary.getText().toString());
        // Without results no adapter is set, so all three lists stay without one.
        assertNull(contest.getAdapter());
        assertNull(((ListView) activity.findViewById(R.id.ClassList)).getAdapter());
        assertNull(((ListView) activity.findViewById(R.id.SchoolList)).getAdapter());
    }

    @Test
    public void certificatesShowOpenDownloadAndInvite() throws IOException {
        logIn("alice01", "Alice");
        Files.createDirectories(data.resolve("certificates"));
        // The server answers alice01's certificates request with this file's contents.
        Files.writeString(data.resolve("certificates/alice01.txt"), "certificates\ncerts/1\n");
        MainActivity activity = open(R.id.CertificatesButton, null);
        tasksDone();
        // A second visit reads the reply again; Download below still saves each certificate once.
        activity.onBackPressed();
        idle();
        open(R.id.CertificatesButton, activity);
        ImageView first = activity.findViewById(R.id.Certificate1);
        ImageView second = activity.findViewById(R.id.Certificate2);
        // Both certificate images must load, and with this data the third certificate view stays
        // hidden.
        waitUntil(() -> first.getDrawable() != null && second.getDrawable() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.Certificate3).getVisibility());

        first.performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        ImageView bigImage = big.findViewById(R.id.BigImage);
        // Clicking a certificate opens a dialog whose large image loads separately, so the test
        // waits for it.
        waitUntil(() -> bigImage.getDrawable() != null);
        big.dismiss();

        // Download: on Q and later the two print images are saved through MediaStore with no
        // storage permission asked for (it is never granted from Android 13 on).
        activity.findViewById(R.id.DownloadCertButton).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(app().getString(R.string.download_in_progress_text), dialogText());
        // The progress text shows first and is replaced by the complete text once the saves
        // finish.
        waitUntil(() -> app().getString(R.string.download_complete_text).equals(dialogText()));
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(2, saved.getCount());
        }

        activity.findViewById(R.id.InviteButton).performClick();
        // The chooser starts after background work, so the test waits until an activity has been
        // started.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share intent, whose text must begin with the invite link prefix.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://invite-links.example/"));
    }

    @Test
    public void uploadedCheckReachesTheServer() throws IOException {
        logIn("alice01", "Alice");
        MainActivity activity = open(R.id.CertificatesButton, null);
        TextView text = activity.findViewById(R.id.PromoCodesText);
        // With no certificate, the text says so and the upload button is offered.
        waitUntil(() -> app().getString(R.string.no_certificate_text).equals(text.getText().toString()));
        View upload = activity.findViewById(R.id.UploadCertButton);
        assertEquals(View.VISIBLE, upload.getVisibility());

        File picture = new File(activity.getCacheDir(), "check.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 × 30 PNG in the cache folder is the picture that the gallery result returns.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "Gallery";
        // Registering this handler lets the ACTION_PICK intent resolve to an activity on
        // Robolectric's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        upload.performClick();
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picked.intent.getAction());
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop screen is run through Robolectric, and its result code and intent are handed
        // back to MainActivity.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        waitUntil(() -> app().getString(R.string.certificate_upload_success_text).equals(text.getText().toString()));
        assertEquals(View.GONE, upload.getVisibility());
        File cropped = new File(activity.getExternalFilesDir(null), "alice01.png");
        // The cropped file, which the app stores under the user ID, must arrive byte for byte in
        // the server's user_check uploads.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), Files.readAllBytes(data.resolve("uploads/user_check/alice01.png")));
    }

    @Test
    public void withoutTheServerBothScreensSayNoInternet() throws IOException {
        logIn("alice01", "Alice");
        // With the server down, the Achievements screen reports no internet in a dialog, and
        // Certificates reports it in its text.
        serverDown();
        MainActivity activity = open(R.id.AchievementsButton, null);
        String noInternet = app().getString(R.string.no_internet_notification);
        waitUntil(() -> noInternet.equals(dialogText()));
        activity.CloseDialog();
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.CertificatesButton).performClick();
        idle();
        TextView text = activity.findViewById(R.id.PromoCodesText);
        waitUntil(() -> noInternet.equals(text.getText().toString()));
    }
}
