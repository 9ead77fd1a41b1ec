package ir.ralvitra.ontime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ir.ralvitra.ontime.ui.LaunchActivity;

/**
 * The README's start command, not a test: the stand-in server on this machine, the app from its
 * launcher until LaunchActivity shows its first screen; prints its texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.reset();
        System.out.println("Stand-in server: " + Host.server().apiAddress());
        LaunchActivity launch = Host.phoneScreen();
        View screen = launch.getWindow().getDecorView();
        System.out.println("Shown: " + Host.texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
