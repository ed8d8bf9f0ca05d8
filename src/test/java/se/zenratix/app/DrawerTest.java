/*
 * Runs Robolectric tests of MainActivity's navigation drawer: opening it with the burger, each
 * menu key leading to a fresh fragment, the logo going home, and the count badge on the activities
 * item. Items are found by drawerItem through their label text, and the tests draw with animate
 * before checking the drawer's open state, since it slides.
 */
package se.zenratix.app;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.ActivitiesFragment;
import se.zenratix.app.fragment.DynamicPageFragment;
import se.zenratix.app.fragment.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class DrawerTest extends ApiTestCase {
    @Test
    public void burgerOpensDrawerAndItemOpensItsPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        activity.findViewById(R.id.burger).performClick();
        animate(activity);
        // The drawer reports open only after its slide has been drawn.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        drawerItem(activity, "about").performClick();
        animate(activity);
        assertEquals("about", ((DynamicPageFragment) shownFragment(activity)).getScreenName());
        // Choosing an item both replaces the fragment and closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void everyItemOpensAPage() {
        // Signed in, so the user menu's items are present for drawerItem to find.
        startSignedIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        for (String[] menu : new String[][] {Drawer.MENU_ITEMS_PRIMARY, Drawer.MENU_ITEMS_USER}) {
            for (String key : menu) {
                if (key.equals("logout")) continue;
                Fragment before = shownFragment(activity);
                drawerItem(activity, key).performClick();
                ShadowLooper.idleMainLooper();
                // assertNotSame compares identity, so each click must show a new fragment
                // instance; the key serves as the failure message.
                assertNotSame(key, before, shownFragment(activity));
            }
        }
    }

    @Test
    public void logoOpensHome() {
        startSignedIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A signed-in start shows the activities list first, so the logo's switch to HomeFragment
        // can be seen.
        assertTrue(shownFragment(activity) instanceof ActivitiesFragment);

        activity.findViewById(R.id.drawer_logo).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(activity) instanceof HomeFragment);
    }

    @Test
    public void activitiesItemShowsUnseenCount() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The badge is the second child of the FrameLayout holding the item's button, and here it
        // shows 5, the number of activities the test server lists.
        TextView badge = (TextView) ((FrameLayout) drawerItem(activity, "activities").getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
    }
}
