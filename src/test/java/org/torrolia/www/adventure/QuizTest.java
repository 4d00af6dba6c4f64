/*
 * Drives the quiz screens of MainActivity under Robolectric: moving around the quiz menu, a full
 * English game, choosing from the Russian and Ukrainian lists, and checking that the quiz database
 * holds every quiz the app can ask for. Each test first calls start, which writes the locale and
 * user into the "myPrefs" preferences, and only then opens the activity. Taps go through click,
 * which is followed by idle(). The pause helper moves the main looper clock forward for delayed
 * steps, such as the 300 ms table build and the 1500 ms feedback shown before the next question.
 * Results are checked in the views, in the quiz_names table and in server.results().
 */
package org.torrolia.www.adventure;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.torrolia.www.adventure.data.AdventureDbHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuizTest extends AppTestBase {
    /**
     * Set by start and read by every view helper, so start must run before click, text, shown or
     * pick.
     */
    private MainActivity activity;

    /**
     * A null locale or user id leaves that key untouched, which is how the tests without a user
     * run. apply is enough because the editor updates the in-memory preferences at once, before
     * startMain opens the activity.
     */
    private MainActivity start(String locale, String userId) {
        android.content.SharedPreferences.Editor prefs = app().getSharedPreferences("myPrefs", 0).edit();
        if (locale != null) prefs.putString("CurrentLocale", locale);
        if (userId != null) prefs.putString("UserID", userId);
        prefs.apply();
        return activity = startMain();
    }

    /** Home -> Quiz -> usual quiz, and lets the notes table be built (300 ms after the screen opens). */
    private void openQuizGame() {
        click(R.id.QuizButton);
        click(R.id.UsualQuizButton);
        pause(300);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs any posted task that falls due in that
     * time. Answer feedback needs 1500 ms here.
     */
    private static void pause(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Compares constant states rather than Drawable objects, because drawables loaded from one
     * resource share a constant state even when the objects differ. For example, a green button's
     * background matches a fresh load of button_bg_green.
     */
    private boolean background(int id, int drawable) {
        return activity.findViewById(id).getBackground().getConstantState()
                == ContextCompat.getDrawable(activity, drawable).getConstantState();
    }

    /**
     * Returns {status, result} for one quiz row, in that column order. The result of moveToFirst
     * is not checked, so an absent quiz makes getInt throw instead of returning zeros. The cursor
     * is closed by try-with-resources and the database in finally.
     */
    private int[] storedResult(int quizId) {
        SQLiteDatabase db = new AdventureDbHelper(app()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT status, result FROM quiz_names WHERE quizid = ?",
                new String[]{String.valueOf(quizId)})) {
            c.moveToFirst();
            return new int[]{c.getInt(0), c.getInt(1)};
        } finally {
            db.close();
        }
    }

    /**
     * Finds the first adapter item equal to name and clicks it, passing its position as both the
     * position and the id. The search stops at the first match, and a name not in the list fails
     * the test with an AssertionError.
     */
    private void pick(String name) {
        ListView list = activity.findViewById(R.id.QuizList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not in the list: " + name);
    }

    @Test
    public void quizScreenButtonsOpenTheirScreens() {
        // No user id is stored for this test.
        start("en", null);
        click(R.id.QuizButton);
        // The quiz menu shows the tournament next-step text before any button is pressed.
        assertEquals(activity.getString(R.string.tournament_next_step_text), text(R.id.TournamentText));
        // Each row pairs the expected current_fragment key with the fragment class, for the button
        // at the same index in ids. Three of the four buttons lead to RegisterFragment.
        String[][] buttons = {{"usual_quiz", "UsualQuizFragment"}, {"tournament", "RegisterFragment"},
                {"certificates", "RegisterFragment"}, {"achievements", "RegisterFragment"}};
        int[] ids = {R.id.UsualQuizButton, R.id.TournamentButton, R.id.CertificatesButton, R.id.AchievementsButton};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertEquals(buttons[i][0], activity.current_fragment);
            assertEquals(buttons[i][1], activity.getSupportFragmentManager()
                    .findFragmentById(R.id.FragmentContainer).getClass().getSimpleName());
            // Goes back to the quiz menu so the next button in ids exists to be clicked.
            activity.SwitchFragment("quiz");
            idle();
        }
        // The teacher button on Home opens the same quiz game.
        activity.onBackPressed();
        idle();
        click(R.id.TeacherButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof UsualQuizFragment);
    }

    @Test
    public void englishUniversalQuizPlaysToTheSummaryAndSendsTheResult() {
        // User 10001 is stored, so the finished quiz is sent to the server.
        start("en", "10001");
        openQuizGame();
        // The first opening builds the notes table and shows its message in a dialog.
        assertEquals(activity.getString(R.string.create_additional_info_text), dialogText());
        // "en" offers no lists, only the universal quiz; the game opens on its settings panel.
        assertEquals("universal quiz", text(R.id.SelectedQuizText));
        assertFalse(shown(R.id.ShowUsualQuizList) || shown(R.id.ShowKolosok1QuizList) || shown(R.id.ShowKolosok5QuizList));
        assertTrue(shown(R.id.SettingsContainer));
        // This toggle hides the settings panel and starts the selected quiz.
        click(R.id.ShowGameSettings);
        assertFalse(shown(R.id.SettingsContainer));
        assertEquals("What is 2 + 3?", text(R.id.QuestionText));
        assertEquals("5", text(R.id.Answer2Button));
        assertFalse(shown(R.id.Answer4Button));

        // A right answer turns its button green and shows the success text. The next question
        // appears only after the pause.
        click(R.id.Answer2Button);
        assertEquals(activity.getString(R.string.success_text), text(R.id.QuestionText));
        assertTrue(background(R.id.Answer2Button, R.drawable.button_bg_green));
        pause(1500);
        // Two correct answers (Sparrow, Owl): the check waits for a second pick; Cat is wrong.
        assertEquals("Which of these animals are birds?", text(R.id.QuestionText));
        click(R.id.Answer1Button);
        assertEquals("Which of these animals are birds?", text(R.id.QuestionText));
        // This second pick completes the check. The wrong pick turns red and both right answers
        // turn green.
        click(R.id.Answer3Button);
        assertEquals(activity.getString(R.string.failure_text), text(R.id.QuestionText));
        assertTrue(background(R.id.Answer3Button, R.drawable.button_bg_red));
        assertTrue(background(R.id.Answer1Button, R.drawable.button_bg_green));
        assertTrue(background(R.id.Answer2Button, R.drawable.button_bg_green));
        pause(1500);

        // The third question has a picture, which opens big on a tap.
        assertTrue(shown(R.id.QuestionImage1));
        // The image view carries its asset path as its content description, which is where the
        // test reads it.
        assertEquals("file:///android_asset/kolosok_images/col_red.webp",
                activity.findViewById(R.id.QuestionImage1).getContentDescription().toString());
        click(R.id.QuestionImage1);
        // The tap opens a dialog that holds BigImage. The dialog is dismissed before the test
        // answers.
        Dialog big = ShadowDialog.getLatestDialog();
        assertTrue(big.isShowing());
        assertNotNull(big.findViewById(R.id.BigImage));
        big.dismiss();
        click(R.id.Answer1Button);
        pause(1500);

        // After the last answer the question text becomes the summary: the last feedback, then 2
        // correct out of a total of 3 (the first and third answers right, the second wrong), then
        // a closing fact.
        assertEquals(activity.getString(R.string.success_text) + "\n"
                + activity.getString(R.string.quiz_finish_correct_text) + " 2\n"
                + activity.getString(R.string.quiz_finish_total_text) + " 3\n\n"
                + "An owl can turn its head almost 270 degrees.\n\n", text(R.id.QuestionText));
        assertEquals(activity.getString(R.string.next_quiz_text), text(R.id.Answer1Button));
        assertFalse(shown(R.id.Answer2Button));
        // Quiz 1 is stored with status 1 and result 2, the correct count.
        assertArrayEquals(new int[]{1, 2}, storedResult(1));
        // The result reaches the server asynchronously, so the test waits for it before checking.
        waitUntil(() -> !server.results().isEmpty());
        // The sent line is the user, the quiz id, 66 and the kind. 66 is 2 of 3 as a percentage
        // with the fraction dropped: 200 / 3 = 66.
        assertEquals(Collections.singletonList("10001 1 66 usual"), server.results());
        // The next tap opens the settings to choose the next quiz.
        click(R.id.Answer1Button);
        assertTrue(shown(R.id.SettingsContainer));
    }

    @Test
    public void russianListPickLoadsThatQuiz() throws Exception {
        // Russian locale with no user.
        start("ru", null);
        openQuizGame();
        // Save closes the settings and starts a quiz chosen at random.
        click(R.id.SaveButton);
        // The random quiz comes from the Russian list, at level 0, and its name heads the question.
        String name = text(R.id.SelectedQuizText);
        assertTrue(text(R.id.QuestionText).startsWith(name + "\n\n"));
        assertNotEquals(0, app().GetQuizID(0, name));

        click(R.id.ShowGameSettings);
        assertTrue(shown(R.id.ShowUsualQuizList));
        click(R.id.ShowUsualQuizList);
        ListView list = activity.findViewById(R.id.QuizList);
        assertTrue(shown(R.id.QuizList));
        List<String> names = new ArrayList<>();
        // Copies the adapter's items for comparison with RandomRussianQuiz, read by reflection.
        // Equal sizes plus containsAll show the two hold the same names when neither has
        // duplicates.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        List<String> expected = new ArrayList<>(Arrays.asList(names(app(), "RandomRussianQuiz")));
        assertEquals(expected.size(), names.size());
        assertTrue(names.containsAll(expected));

        // Picking a name closes the list and the settings and starts that quiz at once, with its
        // name heading the first question.
        pick("деревья");
        assertEquals("деревья", text(R.id.SelectedQuizText));
        assertFalse(shown(R.id.QuizList) || shown(R.id.SettingsContainer));
        assertEquals("деревья\n\nСколько будет 2 + 2?", text(R.id.QuestionText));
        click(R.id.Answer2Button);
        pause(1500);
        // A picked answer is unpicked by a second tap; the two right ones then pass.
        click(R.id.Answer2Button);
        click(R.id.Answer2Button);
        click(R.id.Answer1Button);
        click(R.id.Answer3Button);
        assertEquals(activity.getString(R.string.success_text), text(R.id.QuestionText));
        pause(1500);
        // Two correct again: the summary counts 2, and quiz 1001 is stored with status 1 and
        // result 2.
        assertTrue(text(R.id.QuestionText).contains(activity.getString(R.string.quiz_finish_correct_text) + " 2\n"));
        assertArrayEquals(new int[]{1, 2}, storedResult(1001));
        // No user: nothing is sent.
        assertTrue(server.results().isEmpty());
    }

    @Test
    public void ukrainianStartsAtLevelOneAndOffersTheContestLists() {
        start("uk", null);
        openQuizGame();
        // Only the contest list buttons show; the usual list button does not.
        assertFalse(shown(R.id.ShowUsualQuizList));
        assertTrue(shown(R.id.ShowKolosok1QuizList) && shown(R.id.ShowKolosok5QuizList));
        String name = text(R.id.SelectedQuizText);
        // The preselected name resolves at level 1. Save then starts it on its first question with
        // no name heading, unlike the Russian game.
        int id = app().GetQuizID(1, name);
        assertNotEquals(0, id);
        click(R.id.SaveButton);
        assertEquals(app().GetQuizQuestions(id).get(0), text(R.id.QuestionText));

        click(R.id.ShowGameSettings);
        click(R.id.ShowKolosok2QuizList);
        // The level-2 list shows as many items as GetQuizList(2) returns.
        assertEquals(app().GetQuizList(2).size(), ((ListView) activity.findViewById(R.id.QuizList)).getAdapter().getCount());
        pick("КОНКУРС 5 (1-2 КЛАС) ЕТАП 1");
        // Picking this name loads quiz 195, whose first question then shows along with the answer
        // buttons.
        assertEquals(app().GetQuizQuestions(195).get(0), text(R.id.QuestionText));
        assertTrue(shown(R.id.Answer1Button));
    }

    @Test
    public void everyQuizTheCodeAsksForIsPlayable() throws Exception {
        start("en", null);
        GlobalClass app = app();
        // The names GetQuizRandomName can return, at the level the game looks them up.
        assertNotEquals(0, app.GetQuizID(0, "universal quiz"));
        assertTrue(app.GetQuizList(0).containsAll(Arrays.asList(names(app, "RandomRussianQuiz"))));
        assertTrue(app.GetQuizList(1).containsAll(Arrays.asList(names(app, "RandomKolosokQuiz"))));
        // The tournament's quizzes by type, class number and slot.
        Set<Integer> tournament = new HashSet<>();
        // Collects the quiz id that getCorrectQuizID gives for each of types 1 to 6 and slots 0 to
        // 9, at six sample class numbers. The set drops duplicates.
        for (String classNumber : new String[]{"1", "3", "5", "7", "9", "12"}) {
            app.setClassNumber(classNumber);
            for (int type = 1; type <= 6; type++) {
                for (int slot = 0; slot < 10; slot++) tournament.add(app.getCorrectQuizID(type, slot));
            }
        }
        tournament.remove(0); // type 5 has no quizzes above class 4
        SQLiteDatabase db = new AdventureDbHelper(app).getReadableDatabase();
        // ids lists every stored quiz. unplayable finds each quiz that has no answer row marked
        // correct for question 1.
        try (Cursor ids = db.rawQuery("SELECT quizid FROM quiz_names", null);
             Cursor unplayable = db.rawQuery("SELECT quizid FROM quiz_names n WHERE NOT EXISTS (SELECT 1 FROM"
                     + " quiz_answers a WHERE a.quizid = n.quizid AND a.questionid = 1 AND a.correctanswer = 1)", null)) {
            while (ids.moveToNext()) tournament.remove(ids.getInt(0));
            // Removing each stored id leaves only the tournament ids absent from the database, and
            // there must be none.
            assertEquals("tournament quizzes missing", Collections.emptySet(), tournament);
            // Every quiz has a first question with a right answer.
            assertEquals(0, unplayable.getCount());
        } finally {
            db.close();
        }
    }

    /**
     * Reads a private String[] field of GlobalClass by reflection; setAccessible allows the read.
     * An unknown field name throws NoSuchFieldException, which fails the calling test.
     */
    private static String[] names(GlobalClass app, String field) throws Exception {
        Field f = GlobalClass.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String[]) f.get(app);
    }
}
