/*
 * Launches the launcher activity through MainScreenStartTest.launch, prints the visible non-empty
 * texts of its window, and draws the decor view into a bitmap saved as a PNG. Native graphics mode
 * makes the drawing produce real pixels.
 */
package org.mivinia.multitimer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the manifest's application and launcher
 * activity, then prints the texts on the main screen and writes target/main-screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        View root = MainScreenStartTest.launch().get().getWindow().getDecorView();
        for (String text : MainScreenStartTest.texts(root, new ArrayList<String>())) {
            if (text.length() > 0) System.out.println(text);
        }
        // Sized from the decor view, which setup has already laid out.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }
}
