/*
 * Runs as a Robolectric JUnit class on a 360 by 640 dp screen with native graphics, so drawing
 * produces real pixels. The server is started once before the test and stopped after it, through
 * ApiTestCase's static methods. The test waits for a pages reply through a listener and prints the
 * outcome. It then walks the visible view tree to print its texts and writes the decor view out as
 * a PNG.
 */
package se.zenratix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.utils.ApiHandler;

/**
 * The start command: the API replacement, then the app as Android starts it (TsbApplication, then
 * the launcher's MainActivity). It prints the texts on the first screen and draws it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @BeforeClass
    public static void startServer() throws Exception {
        ApiTestCase.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ApiTestCase.stopServer();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The reply to the pages request that TsbApplication sent, or to a new one if it is in.
        final String[] result = {null};
        // The listener is added before updatePages, so the reply can't arrive unseen. A
        // one-element array lets the callbacks set the outcome and the waitFor lambda read it.
        ApiHandler.addOnPagesUpdatedListener(new ApiHandler.OnPagesUpdatedListener() {
            @Override
            public void onComplete() {
                result[0] = "sidor hämtade, " + ApiHandler.getUnseenActivities() + " nya aktiviteter";
            }

            @Override
            public void onError(int errType) {
                result[0] = "kunde inte nå servern";
            }
        });
        ApiHandler.updatePages();
        // Blocks until one of the two callbacks has set the text.
        ApiTestCase.waitFor(() -> result[0] != null);
        System.out.println("API: " + result[0]);

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size and uses ARGB_8888 for full color. PNG
        // is lossless, so the quality argument of 100 is ignored.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. The target folder must already
        // exist, or FileOutputStream throws FileNotFoundException.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Skärmbild: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, in child order. A view with no visible part on screen is skipped
     * together with its children, and only TextViews with non-empty text are printed.
     */
    private static void printTexts(View view) {
        if (!view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
