/*
 * Exercises the Adventure, Aqueduct and Math games through their real screens, reaching each one
 * from the games screen. until advances the main looper in 100 ms steps and also sleeps a little
 * real time between steps, so background work such as downloads can progress. It fails once 20 s
 * of wall-clock time have passed. Reflection on the shown fragment's private fields lets the tests
 * read dice, answers and target rotations, and set positions, turns and the random source. Math
 * expectations are worked out from the digits and sign the screen shows, and the download tests
 * check the files left in the app's external files folder.
 */
package org.torrolia.www.adventure;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Games: Adventure, Aqueduct and Math, each opened as the app does (Home -> Games -> the game). */
public class GamesTest extends AppTestBase {

    /**
     * Same path as the app: Home, then Games, then the game's button, with the looper idled after
     * each tap.
     */
    private MainActivity open(int gameButton) {
        MainActivity a = startMain();
        a.findViewById(R.id.GamesButton).performClick();
        idle();
        a.findViewById(gameButton).performClick();
        idle();
        return a;
    }

    /** Lets the app's timers and animations run (the clock stands still otherwise). */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The do-while always advances at least one 100 ms step, even when the condition already
        // holds on entry.
        do {
            // The deadline is checked before every step, so a condition that is never met fails
            // with this message instead of looping forever.
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The 5 ms real sleep gives threads outside the looper time to progress between
                // fake-clock steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (!condition.getAsBoolean());
    }

    /**
     * Runs the smallest number of 100 ms steps that covers ms; run(150) takes two steps, which is
     * 200 ms of looper time.
     */
    private static void run(long ms) {
        for (long t = 0; t < ms; t += 100) until(() -> true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Field.set unboxes wrapper values for primitive fields; for example, Integer 1 is written
     * into an int field.
     */
    private static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks both the name the activity records for the current screen and the fragment actually
     * placed in the container.
     */
    private static void backToGames(MainActivity a) {
        a.onBackPressed();
        idle();
        assertEquals("games", a.current_fragment);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof GamesFragment);
    }

    @Test
    public void adventureRollWithRightAnswerMovesByTheDie() throws Exception {
        MainActivity a = open(R.id.AdventureButton);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        View cube = a.findViewById(R.id.Cube);
        // The die is disabled until the game has finished setting up, so the test waits for it to
        // become enabled before clicking.
        until(cube::isEnabled);
        cube.performClick();
        // Quiz mode is on by default: the human's roll asks a question first.
        until(() -> a.findViewById(R.id.QuizContainer).getVisibility() == View.VISIBLE);
        // PlayerMove holds the value rolled for this turn, which is read before the quiz is
        // answered.
        int die = field(f, "PlayerMove");
        assertTrue(die >= 1 && die <= 6);
        int[] position = field(f, "PlayersPosition");
        // Player 1's square is still 0 while the quiz is open: the token only moves after the
        // answer.
        assertEquals(0, position[1]);
        List<Integer> correct = field(f, "QuizCorrectAnswers");
        int[] answers = {R.id.Answer1Button, R.id.Answer2Button, R.id.Answer3Button, R.id.Answer4Button, R.id.Answer5Button};
        // Clicks exactly the answers flagged 1 in QuizCorrectAnswers, in the order the buttons
        // appear.
        for (int i = 0; i < correct.size(); i++)
            if (correct.get(i) == 1) a.findViewById(answers[i]).performClick();
        assertEquals(a.getString(R.string.success_text), text(a, R.id.QuestionText));
        // Map 1 has no rule square within the first six, so the token stops on the die's square.
        int expected = die;
        until(() -> position[1] == expected);
        // Two more seconds pass to show that the token stays on the die's square and does not move
        // further.
        run(2000);
        assertEquals(die, position[1]);
        backToGames(a);
    }

    @Test
    public void adventureWrongLastAnswerPassesTheTurnAfterTheNextQuiz() throws Exception {
        MainActivity a = open(R.id.AdventureButton);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        View cube = a.findViewById(R.id.Cube);
        until(cube::isEnabled);
        // The quiz is cut to one question, so the first answer is the quiz's last.
        List<String> questions = field(f, "QuizQuestionsTexts");
        // Trimming the live list that the field returns leaves only the first question in the
        // quiz.
        questions.subList(1, questions.size()).clear();
        cube.performClick();
        until(() -> a.findViewById(R.id.QuizContainer).getVisibility() == View.VISIBLE);
        List<Integer> correct = field(f, "QuizCorrectAnswers");
        int[] answers = {R.id.Answer1Button, R.id.Answer2Button, R.id.Answer3Button, R.id.Answer4Button, R.id.Answer5Button};
        // As many picks as there are right answers, the wrong ones first.
        int picks = (int) correct.stream().filter(c -> c == 1).count();
        for (int flag = 0; flag < 2; flag++)
            for (int i = 0; i < correct.size() && picks > 0; i++)
                if (correct.get(i) == flag) {
                    a.findViewById(answers[i]).performClick();
                    picks--;
                }
        assertEquals(a.getString(R.string.failure_text), text(a, R.id.QuestionText));
        run(1500);
        // One answer and the first list entry are then picked. After that player 2 holds the turn
        // and player 1 has still not moved from square 0.
        a.findViewById(R.id.Answer1Button).performClick();
        ListView list = a.findViewById(R.id.QuizList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(2, (int) field(f, "CurrentPlayer"));
        run(1000);
        assertEquals(0, ((int[]) field(f, "PlayersPosition"))[1]);
    }

    @Test
    public void adventureTurnSkipsTheWinnerWhenTheOthersStandOnLostMoveSquares() throws Exception {
        MainActivity a = open(R.id.AdventureButton);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        View cube = a.findViewById(R.id.Cube);
        until(cube::isEnabled);
        // Map 2, three players, quiz off.
        a.findViewById(R.id.ShowGameSettings).performClick();
        // ArrayRight moves the map choice on by one, to map 2, before Save reloads the game.
        a.findViewById(R.id.ArrayRight).performClick();
        ((SeekBar) a.findViewById(R.id.PlayersAmountSeekbar)).setProgress(2);
        ((CheckBox) a.findViewById(R.id.QuizModeSelection)).setChecked(false);
        a.findViewById(R.id.SaveButton).performClick();
        // Save reloads the game, so the test waits for the die to be enabled again before touching
        // the state.
        run(2000);
        until(cube::isEnabled);
        // Player 3 has won, player 1 stands on the lost-move square 32 and player 2 rolls 2 onto it.
        int[] position = field(f, "PlayersPosition");
        boolean[] canMove = field(f, "PlayerCanMove");
        boolean[] wins = field(f, "PlayerWins");
        position[1] = 32;
        position[2] = 30;
        position[3] = 43;
        canMove[1] = false;
        wins[3] = true;
        setField(f, "NumberOfWinners", 1);
        setField(f, "CurrentPlayer", 2);
        // Every nextInt call returns 1 whatever its bound, which fixes the roll; player 2 must
        // then land exactly on 30 + 2 = 32.
        setField(f, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 1;
            }
        });
        cube.performClick();
        until(() -> position[2] == 32);
        run(2000);
        until(cube::isEnabled);
        // After player 2, the turn goes to player 1 and not to player 3, who has won. Player 1
        // gets the turn even though its PlayerCanMove flag was set to false.
        assertEquals(1, (int) field(f, "CurrentPlayer"));
        cube.performClick();
        // Player 1 rolls the same fixed 2, from 32 to 34.
        until(() -> position[1] == 34);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adventureMapThatFailsToDownloadIsNotKept() throws Exception {
        // The server answers map 4 with bytes that are no picture (decoded natively, as on a device).
        Path bad = data.resolve("maps.example/app/adventure/maps/map4.webp");
        Files.createDirectories(bad.getParent());
        Files.write(bad, new byte[]{1, 2, 3});
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = open(R.id.AdventureButton);
        until(() -> a.findViewById(R.id.Cube).isEnabled());
        a.findViewById(R.id.ShowGameSettings).performClick();
        until(() -> a.findViewById(R.id.DownloadButton).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.DownloadButton).performClick();
        // The download-complete dialog still appears even though one map failed.
        until(() -> a.getString(R.string.download_complete_text).equals(dialogText()));
        assertFalse(new File(new File(a.getExternalFilesDir(null), "adventures"), "map4.webp").exists());
    }

    @Test
    public void adventureDownloadsMapsWithoutAskingForStorageFromQOn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = open(R.id.AdventureButton);
        until(() -> a.findViewById(R.id.Cube).isEnabled());
        a.findViewById(R.id.ShowGameSettings).performClick();
        until(() -> a.findViewById(R.id.DownloadButton).getVisibility() == View.VISIBLE);
        // The storage permission is never granted from Android 13 on; the maps go to the app's folder.
        a.findViewById(R.id.DownloadButton).performClick();
        // Nothing is recorded right after the tap, so no permission was requested before the
        // download started.
        assertNull(shadowOf(a).getLastRequestedPermission());
        until(() -> a.getString(R.string.download_complete_text).equals(dialogText()));
        File dir = new File(a.getExternalFilesDir(null), "adventures");
        // Maps 4 to 19, sixteen files, are each waited for until they exist with a nonzero length.
        for (int i = 4; i <= 19; i++) {
            File map = new File(dir, "map" + i + ".webp");
            until(() -> map.length() > 0);
        }
    }

    @Test
    public void aqueductSolvedRoadIsDetected() throws Exception {
        MainActivity a = open(R.id.AqueductButton);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        View animal = a.findViewById(R.id.AqueductDetail1);
        until(() -> animal.getVisibility() == View.VISIBLE);
        // A further second lets the board finish setting up before the rotations are read.
        run(1000);
        int[] target = field(f, "correctRotation");
        int used = field(f, "UsedDetails");
        View[] pieces = field(f, "AqueductButtons");
        int first = 0;
        // Indexes 0 and used-1 are left out, and pieces whose content description is "999" are
        // skipped.
        for (int i = 1; i < used - 1; i++)
            if (!"999".contentEquals(pieces[i].getContentDescription()) && first == 0) first = i;
        assertTrue(first > 0);
        // A piece a quarter turn off its place: not solved.
        while (Math.floorMod(Math.round(pieces[first].getRotation()) - target[first], 360) != 90) {
            pieces[first].performClick();
            run(200);
        }
        // A single misplaced piece keeps the plain instruction text instead of the solved text.
        assertEquals(a.getString(R.string.aqueduct_text), text(a, R.id.ResultText));
        float startX = animal.getX(), startY = animal.getY();
        for (int i = 1; i < used - 1; i++) {
            if ("999".contentEquals(pieces[i].getContentDescription())) continue;
            // The rotation is rounded and brought into 0..359, so an angle of 450 counts as 90
            // when compared with the target.
            while (Math.floorMod(Math.round(pieces[i].getRotation()), 360) != target[i]) {
                pieces[i].performClick();
                run(200);
            }
        }
        assertEquals(a.getString(R.string.correct_aqueduct_text), text(a, R.id.ResultText));
        // Three seconds give the animal time to walk along the finished road.
        run(3000);
        // The walk may stay in the animal's lane, so a move in either direction counts.
        assertTrue(Math.abs(animal.getX() - startX) + Math.abs(animal.getY() - startY) > 1);
        backToGames(a);
    }

    private static void type(MainActivity a, int number) {
        int[] keys = {R.id.Number0, R.id.Number1, R.id.Number2, R.id.Number3, R.id.Number4,
                R.id.Number5, R.id.Number6, R.id.Number7, R.id.Number8, R.id.Number9};
        // Presses one key per decimal digit, so 42 presses 4 and then 2, followed by Enter.
        for (char c : String.valueOf(number).toCharArray()) a.findViewById(keys[c - '0']).performClick();
        a.findViewById(R.id.EnterAnswer).performClick();
    }

    private static int answer(MainActivity a) {
        int d1 = Integer.parseInt(text(a, R.id.Digit1Text)), d2 = Integer.parseInt(text(a, R.id.Digit2Text));
        switch (text(a, R.id.SignText)) {
            case "+": return d1 + d2;
            case "-": return d1 - d2;
            case "*": return d1 * d2;
            // Any sign other than the three above is treated as division, using integer division,
            // so 7 and 2 give 3.
            default: return d1 / d2;
        }
    }

    @Test
    public void mathRightAndWrongAnswers() {
        MainActivity a = open(R.id.MathButton);
        type(a, answer(a));
        assertEquals(a.getString(R.string.correct_math_text), text(a, R.id.ResultText));
        // The typed answer is cleared after each entry, whether it was right or wrong.
        assertEquals("", text(a, R.id.AnswerText));
        // One more than the right result is always wrong, so the second entry must be rejected.
        type(a, answer(a) + 1);
        assertEquals(a.getString(R.string.incorrect_math_text), text(a, R.id.ResultText));
        assertEquals("", text(a, R.id.AnswerText));
        backToGames(a);
    }

    @Test
    public void mathSettingsCheckTheChoices() {
        MainActivity a = open(R.id.MathButton);
        a.findViewById(R.id.ShowGameSettings).performClick();
        idle();
        // The dialog's root view is reached through one of its known children, so every other
        // setting can be looked up from it.
        View d = ShadowDialog.getLatestDialog().findViewById(R.id.MathSettingsText).getRootView();
        int[] ops = {R.id.AdditionSelection, R.id.SubtractionSelection, R.id.MultiplicationSelection, R.id.DivisionSelection};
        for (int id : ops) ((CheckBox) d.findViewById(id)).setChecked(false);
        d.findViewById(R.id.SaveButton).performClick();
        idle();
        // With no operation chosen, Save leaves the dialog open and shows a message instead of
        // applying the settings.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.no_math_selected_text), ((TextView) d.findViewById(R.id.MathSettingsText)).getText().toString());
        // Pictures only go up to 20: at 50 the help box cannot be checked.
        d.findViewById(R.id.radio50).performClick();
        CheckBox help = d.findViewById(R.id.MathHelpSelection);
        help.setChecked(true);
        // At a range of 50 the help box unchecks itself straight away, and the message explains
        // why.
        assertFalse(help.isChecked());
        assertEquals(a.getString(R.string.no_math_help_text), ((TextView) d.findViewById(R.id.MathSettingsText)).getText().toString());
        ((CheckBox) d.findViewById(R.id.MultiplicationSelection)).setChecked(true);
        d.findViewById(R.id.SaveButton).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With multiplication as the only operation left, every new task uses "*", and its result
        // stays within the chosen range of 50.
        assertEquals("*", text(a, R.id.SignText));
        assertTrue(answer(a) <= 50);
        // The help pictures stay hidden because help is off at this range.
        assertEquals(View.GONE, a.findViewById(R.id.mathContainer1).getVisibility());
    }
}
