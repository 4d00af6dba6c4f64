/*
 * Gives each Robolectric test its own backend replacement, running on a temporary copy of
 * stubs/server/data, with app URLs redirected to it, and stops the server after the test. The
 * helpers drive the main looper, because background work answers through it. idle runs what is
 * queued, waitUntil polls a condition for up to 15 seconds, and tasksDone waits for the AsyncTasks
 * already started. serverDown stops the server in mid-test and clears the field, so the @After
 * step skips it.
 */
package org.torrolia.www.adventure;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.torrolia.www.adventure.server.BackendServer;
import org.torrolia.www.adventure.server.ServerRedirect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the backend replacement on 127.0.0.1 with a fresh copy of its data folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Path data;

    @Before
    public void startServer() throws IOException {
        // A new folder for every test, so files one test uploads never appear in the next.
        data = Files.createTempDirectory("adventure-data");
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a folder before its contents, so each directory is created before
            // any file is copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // Maps each source path to the same relative place, e.g.
                // stubs/server/data/uploads/a.png becomes data/uploads/a.png.
                Path target = data.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        // The real port is read back through port() below, and the redirect needs it.
        server = BackendServer.start(0, data);
        // Installed only after start, since the port is known only then.
        ServerRedirect.install("http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        // Null after serverDown, which has already stopped the server.
        if (server != null) server.stop();
    }

    /** Stops the server, so that requests fail as without a network. */
    protected void serverDown() {
        server.stop();
        // Cleared so stopServer does not stop it a second time.
        server = null;
    }

    protected MainActivity startMain() {
        // setup() runs the activity through its start-up callbacks, and idle then runs what those
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks answer through it). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Deadline of 15000 ms from now.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                // The 20 ms pause lets background threads post their answers between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set, and polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline, so a timeout fails with this message instead of
        // returning quietly.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Waits until the AsyncTasks started so far with execute() (they run one after another) have answered. */
    protected static void tasksDone() {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // The serial executor runs the marker only after every earlier execute() task's background
        // part has ended, and their results are already posted to the main looper.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        // Delivers results that were posted just before the marker ran.
        idle();
    }

    /** The text of the app's last one-message dialog (MyDialogBuilder), or null. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is closed.
        if (dialog == null || !dialog.isShowing()) return null;
        // Null also when the latest dialog has no OneMessageText view.
        TextView text = dialog.findViewById(R.id.OneMessageText);
        return text == null ? null : text.getText().toString();
    }

    protected static GlobalClass app() {
        return (GlobalClass) org.robolectric.RuntimeEnvironment.getApplication();
    }
}
