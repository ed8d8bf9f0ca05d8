/*
 * Tests the notifications screen, a list of the activities the signed-in user attends, opened from
 * MainActivity's drawer or inside ActivityActivity. openNotifications builds MainActivity through
 * a controller kept in mController, so a test can later pause and resume it. It clicks the drawer
 * item and waits for the activity list before returning the RecyclerView. One test changes
 * attendance on the server with ApiHandler.attendActivity while the screen is paused, and expects
 * the list to refresh on resume.
 */
package se.zenratix.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.ActivityFragment;
import se.zenratix.app.model.Activity;
import se.zenratix.app.utils.ApiHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends ApiTestCase {
    private ActivityController<MainActivity> mController;

    private RecyclerView openNotifications() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        drawerItem(mController.get(), "notifications").performClick();
        waitFor(() -> ApiHandler.getActivities() != null);
        animate(mController.get());
        return (RecyclerView) mController.get().findViewById(R.id.activities_list_recycler);
    }

    /**
     * Reads the title of the row laid out at the given child position. This matches the adapter
     * position only while the list is unscrolled and its rows are laid out in order.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.activity_list_item_title)).getText().toString();
    }

    @Test
    public void listsAttendedActivitiesAndOpensThem() {
        startSignedIn();
        RecyclerView list = openNotifications();

        // The signed-in user attends two activities, and 101 is listed second. The screen must
        // also set the action bar title to the notifications title.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Familjedag på Skansen", title(list, 0));
        assertEquals("Vårvandring i Tyresta", title(list, 1));
        assertEquals(app().getString(R.string.notifications_title),
            ((TextView) mController.get().findViewById(R.id.action_bar_title)).getText().toString());

        // Tapping the second row must start ActivityActivity with post_id 101 in its extras.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("post_id", 0));
    }

    @Test
    public void noAttendedActivityShowsEmptyTextAndResumeRefreshes() {
        // A stored user 8 who attends nothing at first must see the empty text with the
        // notifications_empty string.
        startWithSavedUser("8", "e8b2d4f6a1c3");
        RecyclerView list = openNotifications();
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.empty_text).getVisibility());
        assertEquals(app().getString(R.string.notifications_empty),
            ((TextView) mController.get().findViewById(R.id.empty_text)).getText().toString());

        // Pausing first means the attendance change below can only reach the list through the
        // refresh on resume.
        mController.pause();
        // A one-element array, so the anonymous listener can set the value and the waitFor lambda
        // can read it.
        final boolean[] attended = {false};
        // Picks activity 105 from the loaded list. The variable stays null if 105 is absent.
        Activity abisko = null;
        for (Activity activity : ApiHandler.getActivities()) {
            if (activity.post_id == 105) abisko = activity;
        }
        ApiHandler.attendActivity(abisko, new ApiHandler.OnAttendedListener() {
            @Override
            public void onComplete(boolean attending) {
                attended[0] = attending;
            }

            @Override
            public void onError(int errorCode) {}
        });
        // Waits for the server to confirm attendance before resuming, so the refresh on resume
        // sees the new state.
        waitFor(() -> attended[0]);
        mController.resume();

        // After resume the list must reach one row, and the empty text must hide.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, mController.get().findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void tapInsideActivityActivityOpensInPlace() {
        startSignedIn();
        loadActivities();
        ActivityActivity activity = Robolectric.buildActivity(ActivityActivity.class,
            new Intent(app(), ActivityActivity.class).putExtra("post_id", 105)).setup().get();
        // Inside ActivityActivity, notifications open in the same screen. Tapping the first row
        // must show an ActivityFragment on top with that activity's title, leaving two back stack
        // entries after the two opens.
        activity.openNotifications();
        waitFor(() -> ApiHandler.getActivities() != null);
        animate(activity);

        ((RecyclerView) activity.findViewById(R.id.activities_list_recycler)).getChildAt(0).performClick();
        animate(activity);
        assertTrue(shownFragment(activity) instanceof ActivityFragment);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Familjedag på Skansen",
            ((TextView) shownFragment(activity).getView().findViewById(R.id.action_bar_title)).getText().toString());
    }
}
