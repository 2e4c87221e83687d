package sk.talberel.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.room.DataTestSupport;
import sk.talberel.messenger.server.BackendServer;

/**
 * Not a test: starts the app under Robolectric the way Android starts it and saves its first
 * screen as target/first-screen.png for a person to look at. The replacement backend runs on
 * loopback; Robolectric creates the Application from the manifest; the launcher activity is the
 * one the manifest names. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port is not fixed; the app is told the URL the server reports once it is running.
        BackendServer server = new BackendServer().start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Set before the activity is built, so its first requests go to this server.
            AppPreferences.getInstance().setString(Config.SERVER_URL_KEY, server.getUrl());

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launch intent is null if the manifest names no launcher activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            // the list is drawn once the first rows came from the database
            View progress = controller.get().findViewById(R.id.progress_bar);
            DataTestSupport.waitFor(() -> progress.getVisibility() == View.GONE);

            View screen = controller.get().getWindow().getDecorView();
            // createBitmap throws on a width or height of 0, so this relies on setup() having laid
            // the window out.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/first-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("First screen of " + launcher.getSimpleName() + ": " + png.getAbsolutePath());
            // The activity is torn down before the server stops.
            controller.pause().stop().destroy();
        } finally {
            // In finally, so the server stops even if the list never finishes loading.
            server.stop();
        }
    }
}
