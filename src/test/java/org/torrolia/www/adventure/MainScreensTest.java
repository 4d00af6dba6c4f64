/*
 * Covers the home-level behaviour of MainActivity: the first-launch locale and welcome, prompts
 * driven by the launch counter, startup syncing for a registered user, the home buttons, the News
 * and Books screens, back navigation and recreation. Every startMain relaunches the activity
 * against the same stored preferences, so several launches inside one test see the counter and
 * flags that earlier launches left behind. Server-facing tests use the base class's server object,
 * the data folder whose files it serves, and serverDown. Screens are identified by the fragment
 * placed in FragmentContainer and by the activity's current_fragment name.
 */
package org.torrolia.www.adventure;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreensTest extends AppTestBase {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; "myPrefs" is the file that the launch counter key is written to
        // below.
        return app().getSharedPreferences("myPrefs", 0);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    @Config(qualifiers = "uk-rUA")
    public void firstLaunchOnAUkrainianPhoneChoosesUkrainian() {
        startMain();
        // On a first launch the app takes the language from the device's uk-rUA configuration.
        assertEquals("uk", app().getCurrentLocale());
    }

    @Test
    public void firstLaunchShowsWelcomeAndTheNextOneNothing() {
        MainActivity first = startMain();
        assertEquals(first.getString(R.string.welcome_message), dialogText());
        // The welcome is dismissed so the second launch's check starts with no dialog left
        // showing.
        ShadowDialog.getLatestDialog().dismiss();
        startMain();
        assertNull(dialogText());
        // Two launches leave the counter at 2.
        assertEquals(2, app().getLaunchCounter());
    }

    @Test
    public void launchCounterBringsInviteAndReviewPromptsWithTheirButtons() {
        // The stored count is set before launching, so this launch's prompt check sees 5 and shows
        // the invite.
        prefs().edit().putInt("LaunchCount", 5).commit();
        MainActivity activity = startMain();
        assertEquals(activity.getString(R.string.invite_text), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.CustomButton1).performClick(); // remind later
        assertNull(dialogText());
        // Choosing remind later sets the counter back to 1 instead of keeping 5.
        assertEquals(1, app().getLaunchCounter());

        prefs().edit().putInt("LaunchCount", 10).commit();
        activity = startMain();
        assertEquals(activity.getString(R.string.review_text), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.CustomButton2).performClick(); // review
        // The review button starts an activity whose data is the store page for the app's own
        // package.
        assertEquals(Uri.parse("market://details?id=org.torrolia.www.adventure"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Reviewed but not invited: from 10 launches on, the invite prompt comes every time.
        activity = startMain();
        assertEquals(activity.getString(R.string.invite_text), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.CustomButton2).performClick(); // invite
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the invite_url string.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.invite_url), share.getStringExtra(Intent.EXTRA_TEXT));
        startMain();
        // After both the review and the invite have been done, a further launch shows no prompt.
        assertNull(dialogText());
    }

    @Test
    public void registeredUserStartSendsTokenAndPendingResults() throws Exception {
        // Registers pupil1 on the test server before the app starts, so the server already knows
        // the user the app then claims.
        new URL("https://quiz-server.example/app/add_user.php?uid=empty&user_id=pupil1").openStream().close();
        app().setUserID("pupil1");
        app().setClassNumber("5");
        // Two unsent tournament results are stored; the app should send both of them on start.
        app().setTournamentResult(1, 0, 7);
        app().setTournamentResult(6, 3, 4);
        MainActivity activity = startMain();
        // Results are sent in the background, so the test waits for both sent flags rather than
        // checking once.
        waitUntil(() -> app().getTournamentResultSent(1, 0) && app().getTournamentResultSent(6, 3));
        assertFalse(app().getTournamentResultSent(5, 0)); // nothing to send there
        // Each result reaches the server as the user, the quiz id, the score and a kind: "contest"
        // for the first and "custom_contest" for the second.
        assertTrue(server.results().containsAll(List.of("pupil1 " + app().getCorrectQuizID(1, 0) + " 7 contest",
                "pupil1 " + app().getCorrectQuizID(6, 3) + " 4 custom_contest")));
        // Startup replaces the "empty" placeholder uid and token with real values, and the token
        // is then stored on the server for pupil1.
        assertFalse(app().getFirebaseUid().equals("empty"));
        String token = app().getFirebaseToken();
        assertFalse(token.equals("empty"));
        waitUntil(() -> token.equals(server.token("pupil1")));

        // A registered user with a class opens the tournament as its own activity.
        click(activity, R.id.TournamentButton);
        assertEquals(TournamentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the tournament starts TournamentActivity and finishes MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        MainActivity activity = startMain();
        // Without a registered user, home shows the tournament's next-step text.
        assertEquals(activity.getString(R.string.tournament_next_step_text),
                ((TextView) activity.findViewById(R.id.TournamentText)).getText().toString());
        Object[][] buttons = {{R.id.QuizButton, QuizFragment.class}, {R.id.BooksButton, BooksFragment.class},
                {R.id.NewsButton, NewsFragment.class}, {R.id.TeacherButton, UsualQuizFragment.class},
                // Without registration, chat and tournament open the registration form.
                {R.id.ChatButton, RegisterFragment.class}, {R.id.TournamentButton, RegisterFragment.class}};
        for (Object[] b : buttons) {
            // Each button is tapped from home, because some of them replace the home screen.
            activity.SwitchFragment("home");
            idle();
            click(activity, (Integer) b[0]);
            assertEquals(b[1], shown(activity).getClass());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newsShowsTheServerTextWithLineBreaks() throws Exception {
        // The file holds a backslash followed by n, which the screen turns into a real line break.
        Files.writeString(data.resolve("news.txt"), "First line\\nSecond line");
        MainActivity activity = startMain();
        click(activity, R.id.NewsButton);
        TextView text = activity.findViewById(R.id.ResultText);
        waitUntil(() -> text.getText().length() > 0);
        assertEquals("First line\nSecond line", text.getText().toString());
    }

    @Test
    public void newsWithoutNetworkShowsTheNoInternetText() {
        serverDown();
        MainActivity activity = startMain();
        click(activity, R.id.NewsButton);
        TextView text = activity.findViewById(R.id.ResultText);
        waitUntil(() -> text.getText().length() > 0);
        // With the server down, the screen shows the no-internet text instead of leaving the view
        // empty.
        assertEquals(activity.getString(R.string.no_internet_notification), text.getText().toString());
    }

    @Test
    public void booksLoadThePageAndKeepLinksInside() {
        MainActivity activity = startMain();
        click(activity, R.id.BooksButton);
        WebView web = activity.findViewById(R.id.BooksContainer);
        assertEquals("https://books.example/category/heading/preparation/", shadowOf(web).getLastLoadedUrl());
        String link = "https://books.example/book/1/";
        // A minimal main-frame GET request with a user gesture, as a link tap would produce, to
        // hand to the page's WebViewClient.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // true means the client handled the link itself by loading it in the same WebView, which
        // the last loaded URL then confirms.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, request));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backGoesWhereOnBackPressedSays() {
        MainActivity activity = startMain();
        click(activity, R.id.GamesButton);
        click(activity, R.id.WordsButton);
        assertTrue(shown(activity) instanceof WordsFragment);
        // Back from a game returns to the games screen.
        activity.onBackPressed();
        idle();
        assertEquals("games", activity.current_fragment);
        assertTrue(shown(activity) instanceof GamesFragment);

        activity.SwitchFragment("usual_quiz");
        idle();
        // Back from usual_quiz goes to the quiz screen, then to home. On home, back stays there
        // and does not finish the activity.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof QuizFragment);

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationBringsBackTheSavedScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().SwitchFragment("games");
        idle();
        // recreate tears down and rebuilds the activity the way a rotation does, and the saved
        // screen name is restored afterwards.
        controller.recreate();
        idle();
        assertEquals("games", controller.get().current_fragment);
        assertTrue(shown(controller.get()) instanceof GamesFragment);

        // News is not reopened: home comes back instead.
        controller.get().SwitchFragment("news");
        idle();
        controller.recreate();
        idle();
        assertEquals("home", controller.get().current_fragment);
        assertTrue(shown(controller.get()) instanceof HomeFragment);
    }
}
