/*
 * Checks the two ways the app signs a user out: the drawer's logout item, and a start with a saved
 * user for which the server's reply carries no user object. Both end in assertSignedOutRestart. It
 * requires that no one is signed in, that no auth key is stored and that MainActivity is restarted
 * on a fresh task.
 */
package se.zenratix.app;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.HomeFragment;
import se.zenratix.app.utils.UserHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends ApiTestCase {
    /**
     * The app has left the user: nothing saved, and MainActivity started anew on its own task.
     */
    private static Intent assertSignedOutRestart() {
        assertFalse(UserHandler.isSignedIn());
        assertNull(app().getSharedPreferences(UserHandler.PREFS_NAME, 0).getString("auth_key", null));
        // Reads the next activity started on the application context. The restart intent must
        // carry exactly NEW_TASK and CLEAR_TASK, which together drop every screen of the old task.
        // Because the flags are compared for equality, any other flag on the restart intent fails
        // this check.
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        return restart;
    }

    @Test
    public void drawerLogoutRestartsSignedOut() {
        startSignedIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        drawerItem(activity, "logout").performClick();
        Intent restart = assertSignedOutRestart();

        // Builds the restarted MainActivity from that intent to check that it opens on the
        // signed-out home fragment.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(shownFragment(restarted) instanceof HomeFragment);
    }

    @Test
    public void replyWithoutUserLogsOut() {
        startWithSavedUser("7", "gammal-nyckel");
        assertSignedOutRestart();
    }
}
