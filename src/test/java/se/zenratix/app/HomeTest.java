/*
 * Checks the three buttons on the signed-out home screen of MainActivity. The login button must
 * start LoginActivity for a result with request code 1. The membership and activities buttons must
 * instead swap the fragment shown in the same activity. The test idles the main looper after each
 * fragment button, so queued work has run before the shown fragment is read.
 */
package se.zenratix.app;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import se.zenratix.app.activities.LoginActivity;
import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.ActivitiesFragment;
import se.zenratix.app.fragment.DynamicPageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends ApiTestCase {
    @Test
    public void buttonsOpenActivitiesMembershipAndLogin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.home_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);

        activity.findViewById(R.id.home_carbon).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("membership", ((DynamicPageFragment) shownFragment(activity)).getScreenName());

        // Goes back to the home fragment before using its activities button, because the
        // membership page is the one on screen at this point.
        activity.openFragment("home");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.home_activities).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(activity) instanceof ActivitiesFragment);
    }
}
