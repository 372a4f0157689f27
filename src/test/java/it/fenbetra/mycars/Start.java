package it.fenbetra.mycars;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import it.fenbetra.mycars.Activities.Home.Home;
import server.PlacesServer;
import server.RestServer;

/** The app's start: Android's way (Application, then the launcher activity), hosted by Robolectric.
 *  Run with `mvn test -Dtest=Start`: prints the texts on the screen and writes target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /** The app's REST server's stand-in (stubs/server/RestServer), named by Remote Config's "rest_server", which the
     *  Remote Config stand-in reads from the file in the system property "firebase.remoteconfig" as the app starts. */
    @BeforeClass
    public static void startRestServer() throws Exception {
        int restPort = RestServer.start(0).getAddress().getPort();
        File config = new File("target/remoteconfig.properties");
        java.nio.file.Files.write(config.toPath(), ("rest_server=http://127.0.0.1:" + restPort + "\n").getBytes("UTF-8"));
        System.setProperty("firebase.remoteconfig", config.getAbsolutePath());
        System.out.println("=== REST stand-in: http://127.0.0.1:" + restPort + " ===");
    }

    @Test
    public void start() throws Exception {
        // The Places web service's stand-in (stubs/server) on its sample places; the app asks it through "places_server".
        int placesPort = PlacesServer.start(new File("stubs/server/places.json"), 0).getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("places_server", "http://127.0.0.1:" + placesPort).commit();
        System.out.println("=== Places stand-in: http://127.0.0.1:" + placesPort + " ===");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        View root = home.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("=== Screen texts ===\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: target/home.png ===");
    }

    static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
