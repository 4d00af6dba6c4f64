// The start: the host side of the app (stands in for Android itself). It brings up the backend
// replacement (stubs/server) on 127.0.0.1, points the app's *.example URLs at it, launches
// MainActivity under Robolectric as Android would, prints the screen's visible texts and writes
// a PNG of it. Run: mvn -q test -Dtest=StartApp [-Dscreen=games] (see README.md).
package org.torrolia.www.adventure.host;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.torrolia.www.adventure.MainActivity;
import org.torrolia.www.adventure.server.BackendServer;
import org.torrolia.www.adventure.server.ServerRedirect;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Path data = Paths.get(System.getProperty("adventure.data", "stubs/server/data"));
        BackendServer server = BackendServer.start(0, data);
        ServerRedirect.install("http://127.0.0.1:" + server.port());
        try {
            // Animation frames follow the app's clock below (the Shot target never stops moving).
            ShadowChoreographer.setPaused(true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) activity.SwitchFragment(screen);
            for (int i = 0; i < 40; i++) {
                // The app's clock only moves when told: let 50 ms pass, so timers and animations run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== Visible texts:");
            printTexts(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog on top:");
                printTexts(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            Path png = Paths.get("target", "screen.png");
            Files.createDirectories(png.getParent());
            try (FileOutputStream out = new FileOutputStream(png.toFile())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screen written to " + png.toAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
