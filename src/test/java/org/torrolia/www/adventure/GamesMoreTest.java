/*
 * Drives the Puzzles, Shot and Words games through their real screens under Robolectric, reaching
 * each one through the games screen with open. Timers and animations only move when a test
 * advances the main looper's fake clock with run. The Shot tests also pause the Choreographer, so
 * frame callbacks wait for the clock as well. Input reaches the games through performClick,
 * through single-point touch events from touch, and through the puzzle page's JavaScript bridge,
 * which the test calls by reflection. Results are read back from views, from intents and
 * permission requests recorded by the activity shadow, and from the dialogs ShadowDialog tracks.
 */
package org.torrolia.www.adventure;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Puzzles, Shot and Words, each opened as the app does: Home -> Games -> the game. */
public class GamesMoreTest extends AppTestBase {

    /**
     * Starts MainActivity, taps Games and lets the looper settle, then taps the given game's
     * button. It then advances 100 ms so that setup the game posts with a short delay has run
     * before the test looks at its views.
     */
    private MainActivity open(int button) {
        MainActivity activity = startMain();
        activity.findViewById(R.id.GamesButton).performClick();
        idle();
        activity.findViewById(button).performClick();
        run(100);
        return activity;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that span.
     * Work posted with a longer delay stays queued until a later call reaches it.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Down time and event time are both the current uptime, and the point is (1,1) in the view's
     * own coordinates. The event goes straight to the view's dispatchTouchEvent, so the parent's
     * hit testing is not involved.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void puzzlePageReadsTheBridgeAndSolvingGivesTheSuccessText() throws Exception {
        MainActivity activity = open(R.id.PuzzlesButton);
        WebView page = activity.findViewById(R.id.PuzzlesContainer);
        // The fragment loads the page from the APK's assets, so the test can read the same file
        // back below.
        assertEquals("file:///android_asset/puzzles/index.php", shadowOf(page).getLastLoadedUrl());
        // The bridge's class is not referenced by name, so every call to it below goes through
        // reflection.
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidFunction");
        String html;
        // The whole page is read as UTF-8 so that plain substring checks can find each bridge call
        // in it.
        try (InputStream in = activity.getAssets().open("puzzles/index.php")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page calls every method the fragment exposes, under the same names.
        for (Method m : bridge.getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class))
                assertTrue(m.getName(), html.contains("AndroidFunction." + m.getName() + "("));
        // The bundled picture's path resolves from the page's folder.
        String url = (String) bridge.getClass().getMethod("getPuzzleUrl").invoke(bridge);
        // Removing every "../" turns the page-relative path into an asset path; for example,
        // ../a/b.png becomes a/b.png. open throws if that asset is missing, and that fails the
        // test.
        activity.getAssets().open(url.replace("../", "")).close();

        // Settings: the piece count comes from the button, Save reloads the page.
        activity.findViewById(R.id.ShowGameSettings).performClick();
        // The page is hidden while the settings panel is up, and it is shown again after Save.
        assertEquals(View.GONE, page.getVisibility());
        activity.findViewById(R.id.Puzzles24).performClick();
        activity.findViewById(R.id.SaveButton).performClick();
        // The reflective call returns a boxed Integer, so assertEquals compares it with the boxed
        // 24 as objects.
        assertEquals(24, bridge.getClass().getMethod("getAmountOfPuzzles").invoke(bridge));
        assertEquals(View.VISIBLE, page.getVisibility());

        // The camera asks for its permission (30) first; the grant opens the camera.
        activity.findViewById(R.id.LoadPuzzleFromCamera).performClick();
        assertEquals(30, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is recorded before the result callback runs, so a permission check made inside
        // that callback sees CAMERA as granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(30, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // If the grant had not launched anything, this returns null and the getAction call below
        // fails.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().contains("tempImage"));
        // The camera comes back without having written the photo: no picture, no crash.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The preview still holds a BitmapDrawable, but no bitmap was decoded into it.
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ImagePreview)).getDrawable()).getBitmap());

        // The page reports the solved puzzle from its own thread.
        Thread solver = new Thread(() -> {
            try {
                bridge.getClass().getMethod("setGamePoints").invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        solver.start();
        // join makes sure the call has returned, and idle then runs whatever the call posted to
        // the main thread.
        solver.join();
        idle();
        TextView result = activity.findViewById(R.id.ResultText);
        assertEquals(activity.getString(R.string.success_text), result.getText().toString());
        // No ad is loaded, so the invite is shown instead.
        assertEquals(activity.getString(R.string.invite_text), dialogText());
    }

    @Test
    public void shotThatMeetsTheMovingTargetCountsAsHit() {
        MainActivity activity = open(R.id.ShotButton);
        // The target never stops moving: frames may only run as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        // 600 ms is enough for the cannon's layout and the instructions dialog to come up.
        run(600);
        // Once the cannon is laid out the instructions are shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Looked up after the game has opened, this id gives the control that the game fires from.
        View fire = activity.findViewById(R.id.ShotButton);
        ImageView ball = activity.findViewById(R.id.CannonBall);
        TextView result = activity.findViewById(R.id.ResultText);
        // A text such as the result label followed by " 1/4" means one hit in four shots, so this
        // prefix matches the first hit with any shot count.
        String hits = activity.getString(R.string.shot_result_text) + " 1/";
        int shots = 0;
        // The loop gives up after 30 shots; the assertEquals after it then fails and shows the
        // text that was reached.
        while (!result.getText().toString().startsWith(hits) && shots < 30) {
            touch(fire, MotionEvent.ACTION_DOWN);
            touch(fire, MotionEvent.ACTION_UP);
            shots++;
            // The shot total after the slash goes up as soon as the touch is released, before the
            // ball lands.
            assertTrue(result.getText().toString().endsWith("/" + shots));
            // Waits at most 50 steps of 100 ms, that is 5 s, for the ball to disappear, so a new
            // shot never starts while the last one is still flying.
            for (int i = 0; i < 50 && ball.getVisibility() == View.VISIBLE; i++) run(100);
            // The pause grows by 70 ms per shot: 200 ms after the first shot, 270 after the
            // second, 340 after the third.
            run(130 + 70L * shots);  // fire at another moment of the target's sweep
        }
        // The loop stops at the first hit, so the text ends with the number of shots it took to
        // get that hit.
        assertEquals(hits + shots, result.getText().toString());

        // The settings dialog turns the wall on.
        activity.findViewById(R.id.ShowGameSettings).performClick();
        // ShadowDialog returns the most recently created dialog, which here is the settings dialog
        // that was just opened.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.ShowWallSelection).performClick();
        settings.findViewById(R.id.SaveButton).performClick();
        run(100);
        // The dialog closes within the 100 ms after Save, and the wall appears at the same time.
        assertFalse(settings.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Shield).getVisibility());
    }

    @Test
    public void shotFightModeSavedAgainKeepsOneFireball() {
        MainActivity activity = open(R.id.ShotButton);
        ShadowChoreographer.setPaused(true);
        run(600);
        ImageView fireball = activity.findViewById(R.id.TargetBall);
        // Fight mode is turned on, then saved again 3.2 s after the first launch, while the next
        // one is pending. The clock moves in 100 ms steps so that the timers run on time.
        for (int save = 0; save < 2; save++) {
            activity.findViewById(R.id.ShowGameSettings).performClick();
            AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
            // Fight mode is ticked only on the first pass; the second pass saves the settings
            // unchanged.
            if (save == 0) settings.findViewById(R.id.FightSelection).performClick();
            settings.findViewById(R.id.SaveButton).performClick();
            while (save == 0 && fireball.getVisibility() != View.VISIBLE) run(100);
            for (int t = 0; save == 0 && t < 3200; t += 100) run(100);
        }
        // A fireball waits 2 s and flies 1.5 s: one launch in 3.5 s.
        int launches = 0;
        // Counts each change from hidden to visible across 35 steps of 100 ms. If the second save
        // had started another launch cycle, two launches would fit in this window.
        for (int t = 0; t < 3500; t += 100) {
            boolean flying = fireball.getVisibility() == View.VISIBLE;
            run(100);
            if (!flying && fireball.getVisibility() == View.VISIBLE) launches++;
        }
        assertEquals(1, launches);
    }

    @Test
    public void shotFiresAgainAfterLeavingWhileTheBallFlies() {
        MainActivity activity = open(R.id.ShotButton);
        ShadowChoreographer.setPaused(true);
        run(600);
        touch(activity.findViewById(R.id.ShotButton), MotionEvent.ACTION_DOWN);
        touch(activity.findViewById(R.id.ShotButton), MotionEvent.ACTION_UP);
        // Back to the games while the ball flies, then into Shot again and fire.
        activity.onBackPressed();
        run(1000);
        // Back on the games screen, this id is the button that opens Shot again.
        activity.findViewById(R.id.ShotButton).performClick();
        run(600);
        touch(activity.findViewById(R.id.ShotButton), MotionEvent.ACTION_DOWN);
        touch(activity.findViewById(R.id.ShotButton), MotionEvent.ACTION_UP);
        // "0/2" means the shot fired before leaving was kept in the count, and that the new touch
        // fired even though the first ball had been in flight when the screen was left.
        assertEquals(activity.getString(R.string.shot_result_text) + " 0/2",
                ((TextView) activity.findViewById(R.id.ResultText)).getText().toString());
    }

    @Test
    public void completedWordCountsAndTheNextWordComes() {
        MainActivity activity = open(R.id.WordsButton);
        TextView count = activity.findViewById(R.id.WordsCountText);
        TextView question = activity.findViewById(R.id.QuestionText);
        // The first word's question is kept so the test can show, after the word is completed,
        // that a different one replaced it.
        String first = question.getText().toString();
        int[] slots = {R.id.WordButton1, R.id.WordButton2, R.id.WordButton3, R.id.WordButton4,
                R.id.WordButton5, R.id.WordButton6, R.id.WordButton7};
        int[] tiles = {R.id.CharButton1, R.id.CharButton2, R.id.CharButton3, R.id.CharButton4,
                R.id.CharButton5, R.id.CharButton6, R.id.CharButton7};
        // The word's length is the number of slots that are visible from the start, up to 7.
        int length = 0;
        while (length < 7 && activity.findViewById(slots[length]).getVisibility() == View.VISIBLE) length++;
        assertTrue(length > 0);
        // Marks tiles that have already been placed, so that a tile listing several slot indexes
        // is not dragged a second time.
        boolean[] placed = new boolean[7];
        for (int i = 0; i < length; i++) {
            // The count stays at 0 for every letter before the last, so the word only counts once
            // it is complete.
            assertEquals(activity.getString(R.string.words_count_text) + " 0", count.getText().toString());
            View slot = activity.findViewById(slots[i]);
            for (int t = 0; t < 7; t++) {
                View tile = activity.findViewById(tiles[t]);
                // A tile's content description lists, separated by commas, the slot indexes its
                // letter fits; "0,3" fits slots 0 and 3. Hidden tiles, used tiles and tiles that
                // don't list slot i are passed over.
                if (placed[t] || tile.getVisibility() != View.VISIBLE || !Arrays.asList(
                        tile.getContentDescription().toString().split(",")).contains(String.valueOf(i)))
                    continue;
                // Drag the tile's letter onto its slot and let go.
                touch(tile, MotionEvent.ACTION_DOWN);
                // The tile is moved 5 px inside the slot's top-left corner between down and up,
                // the way a drag would leave it, so the release sees it over the slot.
                tile.setX(slot.getX() + 5);
                tile.setY(slot.getY() + 5);
                touch(tile, MotionEvent.ACTION_UP);
                placed[t] = true;
                break;
            }
        }
        // The 100 ms lets the count update and lets the next word's question be posted.
        run(100);
        assertEquals(activity.getString(R.string.words_count_text) + " 1", count.getText().toString());
        assertNotEquals(first, question.getText().toString());
    }
}
