/*
 * Runs the app's own service tasks against the local backend through the redirect and checks what
 * comes back. Sent results show up in the achievements contest list. Uploaded files are served
 * from the icon and media hosts. GetUserInfo with the server stopped leads to the no-internet
 * dialog. read opens app URLs with java.net.URL, and start launches MainActivity and calls its
 * CloseDialog.
 */
package org.torrolia.www.adventure;

import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.torrolia.www.adventure.service.GetUserInfo;
import org.torrolia.www.adventure.service.SendResults;
import org.torrolia.www.adventure.service.UploadFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The backend replacement's endpoint families as the app's own tasks reach them through the redirect. */
public class BackendTest extends AppTestBase {

    /** Reads an app URL through the redirect, as Glide and the tasks open it. */
    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private MainActivity start() {
        MainActivity activity = startMain();
        activity.CloseDialog();
        return activity;
    }

    @Test
    public void contestListShowsTheBestOfEachContestOfTheUserOnly() throws IOException {
        // Registers pupil1 as Ann on the server, so the contest list can show the name.
        read("https://quiz-server.example/app/add_user.php?uid=u1&user_id=pupil1&user_name=Ann");
        app().setUserID("pupil1");
        app().setUserName("Ann");
        MainActivity activity = start();
        // Two contest results for pupil1 (40, then 70), one usual result and another user's
        // contest result: the expected single row shows 2 and 70, the higher of 40 and 70.
        new SendResults(activity, "pupil1", 31, 40, "contest", "main", 1, 0).execute();
        new SendResults(activity, "pupil1", 31, 70, "contest", "main", 1, 0).execute();
        new SendResults(activity, "pupil1", 7, 99, "usual", "fragment", 0, 0).execute();
        new SendResults(activity, "other1", 31, 100, "contest", "fragment", 0, 0).execute();
        // The four tasks run one after another in the order they were started.
        tasksDone();
        // The 1, 0 passed with the contest results are the same pair whose flag is checked here.
        assertTrue(app().getTournamentResultSent(1, 0));

        activity.SwitchFragment("achievements");
        idle();
        ListView contest = activity.findViewById(R.id.ContestList);
        // The adapter is only set once the list's request has answered.
        waitUntil(() -> contest.getAdapter() != null);
        assertEquals(1, contest.getAdapter().getCount());
        android.view.View row = contest.getAdapter().getView(0, null, contest);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.ListviewUserName)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.ListviewFinishedTests)).getText().toString());
        assertEquals("70", ((TextView) row.findViewById(R.id.ListviewGlobalRating)).getText().toString());
    }

    @Test
    public void uploadsAreServedWhereTheAppLoadsThem() throws IOException {
        app().setUserID("pupil1");
        MainActivity activity = start();
        File icon = new File(activity.getExternalFilesDir(null), "pupil1.png");
        File photo = new File(activity.getExternalFilesDir(null), "1700000000000.png");
        for (File f : new File[]{icon, photo}) {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                // Widths 20 and 30 make the two PNGs differ, so a mix-up fails the byte
                // comparison.
                Bitmap.createBitmap(f == icon ? 20 : 30, 10, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        new UploadFile(activity, icon.getPath(), "user_icons").execute();
        new UploadFile(activity, photo.getPath(), "user_images").execute();
        tasksDone();
        byte[] iconBytes = Files.readAllBytes(icon.toPath());
        // The same icon must come from both hosts the app loads icons from.
        assertArrayEquals(iconBytes, read("https://icons-host.example/mobile_app/user_icons/pupil1.png"));
        assertArrayEquals(iconBytes, read("https://media.example/app/user_icons/pupil1.png"));
        // The photo must be served under user_images with its file name unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), read("https://media.example/app/user_images/1700000000000.png"));

    }

    @Test
    public void withoutTheServerATaskGivesTheNoInternetText() {
        MainActivity activity = start();
        // Stopped after launch, so only the task started next meets the missing server.
        serverDown();
        new GetUserInfo(activity, "empty", "pupil1", false).execute();
        waitUntil(() -> activity.getString(R.string.no_internet_notification).equals(dialogText()));
        // The failed request leaves the user ID at the "empty" value passed in.
        assertEquals("empty", app().getUserID());
    }
}
