package se.zenratix.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.ApiServer;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.UserHandler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the API replacement, started afresh for each test class on the port that
 * url_api names. Each test starts signed out with no request pending.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestCase {
    private static ApiServer sServer;

    /**
     * Runs before the application starts, so the port is read from the resource file.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("name=\"url_api\">([^<]*)").matcher(strings);
        url.find();
        sServer = new ApiServer(new URL(url.group(1)).getPort());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void settle() {
        // The handlers' static state outlives a test; only the application is new.
        ApiHandler.cancelCurrentActivitiesRequest();
        ApiHandler.cancelCurrentPagesRequest();
        UserHandler.cancelLogin();
        if (UserHandler.isSignedIn()) {
            UserHandler.logout();
        }
        updatePages();
        shadowOf(app()).clearNextStartedActivities();
    }

    /**
     * Starts the app again as a new process would, with this user saved as signed in.
     */
    protected static void startWithSavedUser(String userId, String authKey) {
        app().getSharedPreferences(UserHandler.PREFS_NAME, 0).edit()
            .putString("user_id", userId).putString("auth_key", authKey).commit();
        ApiHandler.cancelCurrentPagesRequest();
        app().onCreate();
        updatePages();
    }

    protected static void startSignedIn() {
        startWithSavedUser("7", "a7f3c9e1d2b4");
    }

    /**
     * The drawer's button for a key, found by its text.
     */
    protected static Button drawerItem(Activity activity, String key) {
        String text = Utils.getStringResourceByStringId(activity, "drawer_item_" + key);
        for (int menu : new int[] {R.id.menu_primary, R.id.menu_user, R.id.menu_anonymous}) {
            ViewGroup items = (ViewGroup) activity.findViewById(menu);
            for (int i = 0; i < items.getChildCount(); i++) {
                Button button = (Button) ((ViewGroup) items.getChildAt(i)).getChildAt(0);
                if (button.getText().toString().equals(text)) {
                    return button;
                }
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Reads a field that the code keeps to itself.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Fetches the activities as the list screens do.
     */
    protected static void loadActivities() {
        ApiHandler.addOnActivitiesUpdatedListener(new ApiHandler.OnActivitiesUpdatedListener() {
            @Override
            public void onComplete() {}

            @Override
            public void onError(int errType) {}
        });
        ApiHandler.updateActivities();
        waitFor(() -> ApiHandler.getActivities() != null);
    }

    protected static Fragment shownFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, while the network threads work.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * Lets animations run: views that scroll by themselves move only while they are drawn.
     */
    protected static void animate(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    protected static void updatePages() {
        final boolean[] done = {false};
        ApiHandler.addOnPagesUpdatedListener(new ApiHandler.OnPagesUpdatedListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onError(int errType) {
                done[0] = true;
            }
        });
        ApiHandler.updatePages();
        waitFor(() -> done[0]);
    }
}
