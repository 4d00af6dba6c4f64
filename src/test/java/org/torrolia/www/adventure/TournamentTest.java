/*
 * Plays the contest screen, TournamentActivity, reached from Home's Tournament button. Tests
 * either open it as an ordinary user or start it as the administrator, then answer questions
 * through answer. That helper handles letter-tile words, puzzle pages and multiple choice, and the
 * tests check the summary, the stored level and result, and the line sent to the server.
 * Time-driven behaviour is tested by moving the main looper clock forward with tick, and once by
 * rewriting the private end time. The screen controller is kept so a test can destroy the activity
 * and check that its clock stops.
 */
package org.torrolia.www.adventure;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TournamentTest extends AppTestBase {
    /**
     * Holds the controller of the contest screen so a test can destroy it later.
     */
    private ActivityController<TournamentActivity> screen;

    /** Home's Tournament button, as the app starts the contest screen. */
    private TournamentActivity open(String user, String classNumber) {
        // commit writes synchronously, so the user and class are stored before MainActivity
        // starts.
        app().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("UserID", user).putString("ClassNumber", classNumber).commit();
        MainActivity main = startMain();
        // The button finishes Home and starts the contest screen. Robolectric only records that
        // start, so the activity is built here from the captured intent.
        main.findViewById(R.id.TournamentButton).performClick();
        idle();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TournamentActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(TournamentActivity.class, next).setup();
        idle();
        return screen.get();
    }

    /** An administrator (the only way into a contest outside its dates) taps Start. */
    private TournamentActivity start(String classNumber) {
        TournamentActivity t = open("administrator_1", classNumber);
        // The administrator sees the start text and can tap Save, which shows the quiz container.
        assertEquals(t.getString(R.string.start_tournament_text), text(t, R.id.ResultText));
        t.findViewById(R.id.SaveButton).performClick();
        idle();
        assertEquals(View.VISIBLE, t.findViewById(R.id.QuizContainer).getVisibility());
        return t;
    }

    private static void tick(long seconds) {
        // Moves the main looper clock forward by whole seconds and runs any tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(TournamentActivity t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime, with meta state 0. The event is
        // sent straight to the tile's dispatchTouchEvent.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Drags a letter tile onto word slot `slot`. */
    private static void drag(TournamentActivity t, View tile, int slot) {
        // Slot indexes 0 to 6 select the seven word buttons. The drop point is the target's getX
        // and getY, its position within its parent.
        View target = t.findViewById(new int[]{R.id.WordButton1, R.id.WordButton2, R.id.WordButton3,
                R.id.WordButton4, R.id.WordButton5, R.id.WordButton6, R.id.WordButton7}[slot]);
        touch(tile, MotionEvent.ACTION_DOWN, tile.getX(), tile.getY());
        touch(tile, MotionEvent.ACTION_MOVE, target.getX(), target.getY());
        touch(tile, MotionEvent.ACTION_UP, target.getX(), target.getY());
    }

    private static View[] tiles(TournamentActivity t) {
        int[] ids = {R.id.CharButton1, R.id.CharButton2, R.id.CharButton3, R.id.CharButton4,
                R.id.CharButton5, R.id.CharButton6, R.id.CharButton7};
        View[] out = new View[ids.length];
        for (int i = 0; i < ids.length; i++) out[i] = t.findViewById(ids[i]);
        return out;
    }

    /** Answers question number n (1-based) of the quiz, whatever its kind; an MC one right or wrong. */
    private static void answer(TournamentActivity t, int quiz, int n, boolean right) throws Exception {
        WebView puzzle = t.findViewById(R.id.PuzzlesContainer);
        // The visible container tells the kind of question: letter tiles, a puzzle page, or
        // otherwise multiple choice.
        if (t.findViewById(R.id.CharsContainer).getVisibility() == View.VISIBLE) {
            // Each tile names its slots; a word with a repeated letter fills the slots in turn.
            java.util.Set<Integer> used = new java.util.HashSet<>();
            String question = text(t, R.id.QuestionText);
            for (View tile : tiles(t)) {
                // A tile is skipped once it is hidden or once the question text has changed,
                // meaning the word is complete and the next question shows. For example, a tile
                // described "1,2" fills slot 1; the next tile with the same slots finds 1 used and
                // fills slot 2.
                if (tile.getVisibility() != View.VISIBLE || !question.equals(text(t, R.id.QuestionText))) continue;
                for (String s : tile.getContentDescription().toString().split(",")) {
                    if (used.add(Integer.parseInt(s))) {
                        drag(t, tile, Integer.parseInt(s));
                        break;
                    }
                }
            }
        } else if (puzzle.getVisibility() == View.VISIBLE) {
            // The page must be the bundled puzzle index.
            assertEquals("file:///android_asset/puzzles/index.php", shadowOf(puzzle).getLastLoadedUrl());
            TournamentActivity.WebAppInterface bridge =
                    (TournamentActivity.WebAppInterface) shadowOf(puzzle).getJavascriptInterface("AndroidFunction");
            // The page's picture, relative to the puzzles folder, is in the assets.
            t.getAssets().open(Paths.get("puzzles").resolve(bridge.getPuzzleUrl()).normalize().toString()).close();
            // The page calls the bridge from its own thread once the puzzle is solved.
            Thread page = new Thread(bridge::setGamePoints);
            page.start();
            page.join();
        } else {
            // The third list from GetQuizAnswers holds the flags, 1 marking a right answer. For a
            // right answer every button flagged 1 is clicked; for a wrong one only the first
            // unflagged button is. For example, flags 0,1,1 give clicks on buttons 2 and 3, or on
            // button 1 alone.
            ArrayList<Integer> flags = app().GetQuizAnswers(quiz, n).get(2);
            int[] buttons = {R.id.Answer1Button, R.id.Answer2Button, R.id.Answer3Button,
                    R.id.Answer4Button, R.id.Answer5Button};
            for (int i = 0; i < flags.size(); i++) {
                if ((flags.get(i) == 1) == right) {
                    t.findViewById(buttons[i]).performClick();
                    if (!right) break;
                }
            }
        }
        idle();
    }

    @Test
    public void outsideTheWindowsTheNextStepTextShowsAndBackReturnsHomeAndStopsTheClock() {
        // User 10001 outside the contest window sees the next-step text and no Start button.
        TournamentActivity t = open("10001", "3");
        assertEquals(t.getString(R.string.tournament_next_step_text), text(t, R.id.ResultText));
        assertEquals(View.GONE, t.findViewById(R.id.SaveButton).getVisibility());
        // Back starts MainActivity and finishes the contest screen.
        t.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        assertTrue(t.isFinishing());
        // The gone screen's clock ticks no more.
        screen.destroy();
        ((TextView) t.findViewById(R.id.ResultText)).setText("");
        // Two seconds pass after the destroy with the text cleared. The text stays empty, so no
        // clock update reached the view.
        tick(2);
        assertEquals("", text(t, R.id.ResultText));
    }

    @Test
    public void theContestPlaysToItsSummaryAndSendsTheResult() throws Exception {
        // Classes 1-4 get quiz 10012: 19 questions, 7 letter words, 3 puzzles and 9 multiple choice.
        TournamentActivity t = start("2");
        ArrayList<String> questions = app().GetQuizQuestions(10012);
        assertEquals(19, questions.size());
        boolean firstChoice = true;
        for (int n = 1; n <= questions.size(); n++) {
            assertEquals(questions.get(n - 1), text(t, R.id.QuestionText));
            // A visible first answer button marks a multiple-choice question.
            boolean choice = t.findViewById(R.id.Answer1Button).getVisibility() == View.VISIBLE;
            // Of the multiple-choice questions only the first is answered right.
            answer(t, 10012, n, !choice || firstChoice);
            if (choice) firstChoice = false;
        }
        // 7 words + 3 puzzles + 1 choice.
        String summary = text(t, R.id.QuestionText);
        // 11 of 19 correct; the stored and sent result 57 is 1100 / 19 with the fraction dropped.
        assertTrue(summary, summary.contains(t.getString(R.string.quiz_finish_correct_text) + " 11\n"));
        assertTrue(summary.contains(t.getString(R.string.quiz_finish_total_text) + " 19\n"));
        // Tournament 4 moves to level 1 and its slot 0 keeps 57.
        assertEquals(1, app().getCurrentTournamentLevel(4));
        assertEquals(57, app().getTournamentResult(4, 0));
        waitUntil(() -> app().getTournamentResultSent(4, 0));
        assertEquals("[administrator_1 10012 57 contest]", server.results().toString());
        // The reply brings the certificate and the invite button.
        assertTrue(text(t, R.id.QuestionText).endsWith(t.getString(R.string.tournament_invite_text)));
        // The certificate's address is kept as the image's content description.
        assertEquals("https://contest-site.example/app/certs/3/small/administrator_1_small.jpg",
                t.findViewById(R.id.QuestionImage1).getContentDescription());
        assertEquals(t.getString(R.string.invite_yes_text), text(t, R.id.Answer1Button));
        // The yes button starts a share chooser holding a SEND intent with text, and the back
        // button appears.
        t.findViewById(R.id.Answer1Button).performClick();
        waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
        assertEquals(View.VISIBLE, t.findViewById(R.id.BackButton).getVisibility());
    }

    @Test
    public void theTimerEndsTheContestScoredOverAllQuestionsAndALateWordCountsNot() throws Exception {
        TournamentActivity t = start("7");
        int total = app().GetQuizQuestions(10013).size();
        // Question 1 is answered right, and question 2, a word, is left on screen.
        answer(t, 10013, 1, true);
        View[] tiles = tiles(t);
        // The 45 minutes run out while the word of question 2 shows.
        Field end = TournamentActivity.class.getDeclaredField("TournamentEndTime");
        end.setAccessible(true);
        end.setLong(t, 0);
        tick(1);
        waitUntil(() -> app().getTournamentResultSent(4, 0));
        String summary = text(t, R.id.QuestionText);
        assertTrue(summary, summary.contains(t.getString(R.string.quiz_finish_total_text) + " " + total + "\n"));
        // Only question 1 was right, so the score is 100 / total over all questions, not over
        // those answered.
        assertEquals("[administrator_1 10013 " + 100 / total + " contest]", server.results().toString());
        // A word finished after the end changes nothing and sends nothing.
        for (View tile : tiles) {
            // Each visible tile is dropped on its own slot, completing the word after the end.
            if (tile.getVisibility() == View.VISIBLE) drag(t, tile, Integer.parseInt(tile.getContentDescription().toString()));
        }
        tasksDone();
        assertEquals(summary, text(t, R.id.QuestionText));
        assertEquals(1, server.results().size());
    }

    @Test
    public void letterTilesSnapOnlyOntoTheirSlotsAndBackShowsTheDialog() throws Exception {
        // Classes 5-12 get quiz 10013, whose 2nd question is a four-letter word.
        TournamentActivity t = start("7");
        // Back during the contest shows a dialog and keeps the screen open.
        t.onBackPressed();
        assertEquals(t.getString(R.string.tournament_back_button_text), dialogText());
        assertFalse(t.isFinishing());
        answer(t, 10013, 1, true);
        assertEquals(View.VISIBLE, t.findViewById(R.id.CharsContainer).getVisibility());
        View[] tiles = tiles(t);
        int shown = 0;
        for (View tile : tiles) if (tile.getVisibility() == View.VISIBLE) shown++;
        assertEquals(4, shown);
        // A tile dropped on another letter's slot does not fill it.
        int wrong = (Integer.parseInt(tiles[0].getContentDescription().toString()) + 1) % 4;
        drag(t, tiles[0], wrong);
        // A still-visible word button means the slot was not filled, and the question stays the
        // same.
        assertEquals(View.VISIBLE, t.findViewById(new int[]{R.id.WordButton1, R.id.WordButton2,
                R.id.WordButton3, R.id.WordButton4}[wrong]).getVisibility());
        assertEquals(app().GetQuizQuestions(10013).get(1), text(t, R.id.QuestionText));
        // The completed word moves on to the next question.
        answer(t, 10013, 2, true);
        assertEquals(app().GetQuizQuestions(10013).get(2), text(t, R.id.QuestionText));
    }
}
