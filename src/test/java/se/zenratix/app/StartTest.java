/*
 * Checks which screen MainActivity opens with. Signed out, it must show HomeFragment, all three
 * home buttons on screen and the anonymous drawer menu. With a user saved by startSignedIn, it
 * must open ActivitiesFragment and the user menu. Each case checks both menus, so exactly one is
 * visible.
 */
package se.zenratix.app;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.ActivitiesFragment;
import se.zenratix.app.fragment.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends ApiTestCase {
    @Test
    public void signedOutStartOpensHomeWithLoginMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(shownFragment(activity) instanceof HomeFragment);
        for (int button : new int[] {R.id.home_activities, R.id.home_carbon, R.id.home_login}) {
            // isShown needs the view and every parent to be visible, not just the view's own flag.
            assertTrue(activity.findViewById(button).isShown());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_anonymous).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_user).getVisibility());
    }

    @Test
    public void savedUserStartOpensActivitiesWithUserMenu() {
        startSignedIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(shownFragment(activity) instanceof ActivitiesFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.menu_anonymous).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_user).getVisibility());
    }
}
