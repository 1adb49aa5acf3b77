package com.telbeto.limekast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telbeto.limekast.activities.FlashActivity;
import com.telbeto.limekast.core.database.XmppHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: tools/start runs it to start the app under Robolectric with the real LKApp. It
 * launches the launcher activity, does the host's part (AppHost: the services the app starts run,
 * so the app logs in to prosody), follows each screen the app starts (pressing Back when a screen
 * waits for the user), and writes a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity screen = Robolectric.buildActivity(FlashActivity.class).setup().get();
        boolean loggedIn = AppHost.waitFor(() -> XmppHandler.connection != null && XmppHandler.connection.isAuthenticated(), 15000);
        System.out.println("screen: XMPP service " + (loggedIn ? "logged in as " + XmppHandler.connection.getUser() : "not logged in"));
        AppHost.waitFor(() -> false, 2000);   // the pushes after login arrive
        for (int count = 1; count <= 8; count++) {
            String name = count + "-" + screen.getClass().getSimpleName();
            if (!screen.isFinishing()) {
                save(screen.getWindow().getDecorView(), new File(dir, name + ".png"));
                System.out.println("screen: " + name);
            }
            Activity next = AppHost.nextScreen(3000);
            if (next == null && !screen.isFinishing()) {
                screen.onBackPressed();
                next = AppHost.nextScreen(3000);
            }
            if (next == null) {
                break;
            }
            screen = next;
        }
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
