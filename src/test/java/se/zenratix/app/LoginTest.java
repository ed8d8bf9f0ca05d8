/*
 * Drives LoginActivity against the local API server, both on its own and as started from
 * MainActivity or ActivityActivity. The login helper fills the two fields and taps the button.
 * tapInLogin plays the whole round trip: it builds the LoginActivity from the intent the caller
 * started, clicks a link and feeds the result code and intent back to the caller. Server replies
 * are not there at once after the click, so tests wait with waitFor, on finishing or on a dialog,
 * before they assert.
 */
package se.zenratix.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.activities.LoginActivity;
import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.ActivitiesFragment;
import se.zenratix.app.fragment.DynamicPageFragment;
import se.zenratix.app.fragment.WebviewFragment;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.UserHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends ApiTestCase {
    /**
     * Uses buildActivity with an intent instead of setupActivity, so a caller can pass the request
     * that MainActivity started. Tests that need no caller pass a bare Intent.
     */
    private LoginActivity login(Intent intent, String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /**
     * Opens the login that the caller started, taps a link there and hands the result back.
     */
    private static void tapInLogin(Activity caller, int link) {
        Intent request = shadowOf(caller).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        login.findViewById(link).performClick();

        // receiveResult hands the caller the login's result under the request intent, as Android
        // would return it. Idling the looper then lets any fragment change the caller makes in
        // response run before the test checks it.
        shadowOf(caller).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the message through the standard android.R.id.message view of the latest dialog. It
     * throws if no dialog has been shown yet, so callers wait for the dialog first.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rightCredentialsSignInAndSwapHomeForActivities() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.home_login).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        // MainActivity is paused while LoginActivity runs, as on a device, and is resumed only
        // after the result has been delivered to it.
        controller.pause();

        LoginActivity login = login(request, "anna", "hemligt");
        // The activity finishes only after the server has replied, so the test waits before
        // checking the stored user id, the toast and RESULT_OK.
        waitFor(login::isFinishing);
        assertTrue(UserHandler.isSignedIn());
        assertEquals("7", app().getSharedPreferences(UserHandler.PREFS_NAME, 0).getString("user_id", null));
        assertEquals(app().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The result is delivered to MainActivity by hand, with the request it started. Resuming
        // then lets it react, and the test expects the activities fragment and the signed-in menu.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(main) instanceof ActivitiesFragment);
        assertEquals(View.GONE, main.findViewById(R.id.menu_anonymous).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_user).getVisibility());
        waitFor(() -> ApiHandler.getActivities() != null);
    }

    @Test
    public void emptyFieldsGetErrors() {
        // With both fields empty, each field must carry an error and the activity must stay open.
        // These checks run right after the click, with no wait.
        LoginActivity login = login(new Intent(), "", "");

        assertNotNull(((EditText) login.findViewById(R.id.login_username)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongCredentialsShowDialog() {
        LoginActivity login = login(new Intent(), "anna", "fel");
        // A rejected login must show an AppCompat AlertDialog instead of finishing. The test waits
        // for that dialog, then checks its text, that no user is signed in and that the activity
        // is still open.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        assertEquals(app().getString(R.string.login_wrong_credentials), dialogMessage());
        assertFalse(UserHandler.isSignedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void noServerShowsNetworkDialog() throws Exception {
        // With the server stopped, the login request cannot connect and must show the network
        // error dialog. The finally block starts the server again whatever the assertions do.
        stopServer();
        try {
            login(new Intent(), "anna", "hemligt");
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            assertEquals(app().getString(R.string.login_network_error), dialogMessage());
        } finally {
            startServer();
        }
    }

    @Test
    public void closeCancels() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Close must finish the activity with RESULT_CANCELED.
        login.findViewById(R.id.login_close).performClick();

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void readMoreOpensMembershipInMainActivity() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // openLogin starts LoginActivity from MainActivity. tapInLogin then takes that intent,
        // taps read more and returns the result, after which MainActivity must show the membership
        // page.
        main.openLogin();
        tapInLogin(main, R.id.login_read_more);
        assertEquals("membership", ((DynamicPageFragment) shownFragment(main)).getScreenName());
    }

    @Test
    public void forgotPasswordOpensWebPageOverActivity() {
        // Loads the activity list before building the detail screen for post_id 101.
        loadActivities();
        ActivityActivity detail = Robolectric.buildActivity(ActivityActivity.class,
            new Intent(app(), ActivityActivity.class).putExtra("post_id", 101)).setup().get();
        detail.openLogin();
        tapInLogin(detail, R.id.login_forgot_password);
        WebviewFragment page = (WebviewFragment) shownFragment(detail);
        assertEquals(app().getString(R.string.url_forgot_password), page.getArguments().getString("url"));
        // One back stack entry means the web page was added on top of the detail content rather
        // than replacing the activity.
        assertEquals(1, detail.getSupportFragmentManager().getBackStackEntryCount());
    }
}
