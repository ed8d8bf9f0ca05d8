/*
 * Tests the count of unseen activities. Loading activities stores every loaded id as seen in
 * ApiHandler's preferences. A pages request then reports how many server activities are missing
 * from that set, and that count feeds the badge on the drawer's activities item. Opening the
 * activities fragment must hide the badge, and a new pages request then reports zero.
 */
package se.zenratix.app;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.utils.ApiHandler;

import static org.junit.Assert.assertEquals;

public class SeenActivitiesTest extends ApiTestCase {
    @Test
    public void fetchStoresSeenIdsAndPagesReplyFeedsBadge() {
        loadActivities();
        assertEquals(new HashSet<>(Arrays.asList("101", "102", "103", "104", "105")),
            app().getSharedPreferences(ApiHandler.PREFS_NAME, 0).getStringSet("seen_activities", null));
        assertEquals(-1, ApiHandler.getUnseenActivities());

        // As if activity 105 was added after that fetch.
        app().getSharedPreferences(ApiHandler.PREFS_NAME, 0).edit()
            .putStringSet("seen_activities", new HashSet<>(Arrays.asList("101", "102", "103", "104"))).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The badge is the second child of the frame that holds the drawer item.
        TextView badge = (TextView) ((FrameLayout) drawerItem(activity, "activities").getParent()).getChildAt(1);
        updatePages();
        assertEquals(1, ApiHandler.getUnseenActivities());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        activity.openFragment("activities");
        // Opening the activities screen must hide the badge. The next pages request must then
        // report zero, meaning the seen ids were stored again.
        waitFor(() -> badge.getVisibility() == View.GONE);
        updatePages();
        assertEquals(0, ApiHandler.getUnseenActivities());
    }
}
