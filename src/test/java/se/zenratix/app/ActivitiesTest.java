/*
 * Runs Robolectric tests of the activities list inside MainActivity against the local test server
 * that ApiTestCase starts, signed out unless a test signs in. Most tests call openActivities,
 * which opens the fragment keyed "activities", polls until the adapter holds items and then draws
 * so the rows are laid out. The tests cover row content and order, the locked look of members-only
 * rows, pull to refresh, the error view and retry, the target dropdown, switching between list and
 * map, and where a tapped row leads. The expected titles, counts and post ids (104, 102) are those
 * the test server returns.
 */
package se.zenratix.app;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.activities.LoginActivity;
import se.zenratix.app.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Tall enough for every teaser to be laid out.
@Config(qualifiers = "h2400dp")
public class ActivitiesTest extends ApiTestCase {
    /**
     * Set by openActivities; only the dropdown test uses it, to pause and resume the screen around
     * signing in.
     */
    private ActivityController<MainActivity> mController;
    /**
     * Set by openActivities, or directly in the server-down test, which opens the fragment without
     * waiting for items.
     */
    private MainActivity mActivity;

    private RecyclerView list() {
        // Looked up on every call, so it returns null until the fragment's view exists;
        // openActivities' wait depends on that null check.
        return (RecyclerView) mActivity.findViewById(R.id.activities_list_recycler);
    }

    private void openActivities() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.openFragment("activities");
        // The items arrive from a network thread, so waitFor runs the main looper repeatedly until
        // the adapter holds at least one.
        waitFor(() -> list() != null && list().getAdapter().getItemCount() > 0);
        // Without drawing, the RecyclerView may not yet have attached its rows, and getChildCount
        // would not reach five.
        animate(mActivity);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String[] titles() {
        // Counts attached child views, not adapter items; the h2400dp qualifier keeps all five
        // rows on screen, so the two match here.
        String[] titles = new String[list().getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = text(list().getChildAt(i), R.id.activity_list_item_title);
        }
        return titles;
    }

    @Test
    public void listShowsTeasersByDateWithLockedLook() {
        openActivities();

        assertEquals(5, list().getChildCount());
        assertEquals("Familjedag på Skansen", titles()[0]);
        assertEquals("Medlemsmöte i Göteborg", titles()[1]);
        assertEquals("Norrskensresa till Abisko", titles()[4]);

        View first = list().getChildAt(0);
        assertEquals("En dag för hela familjen.", text(first, R.id.activity_list_item_teaser));
        assertEquals("Skansen", text(first, R.id.activity_list_item_location));
        assertEquals("27/03/20", text(first, R.id.activity_list_item_date));
        assertEquals("09:15", text(first, R.id.activity_list_item_time));
        assertEquals("1 deltagare", text(first, R.id.activity_list_item_attending));
        assertEquals(app().getString(R.string.activities_read_more), text(first, R.id.activity_list_item_button));
        // The first row is open, so it shows no lock; row 1 is members-only and, with the test
        // signed out, shows the lock and the members-only button text.
        assertNull(((ImageView) first.findViewById(R.id.activity_list_item_locked)).getDrawable());

        View locked = list().getChildAt(1);
        assertEquals("18:30", text(locked, R.id.activity_list_item_time));
        assertEquals(app().getString(R.string.activities_members_only), text(locked, R.id.activity_list_item_button));
        assertNotNull(((ImageView) locked.findViewById(R.id.activity_list_item_locked)).getDrawable());
    }

    @Test
    public void pullToRefreshFetchesAgain() {
        openActivities();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) mActivity.findViewById(R.id.activities_list_refresh);

        // SwipeRefreshLayout has no getter for its listener, so field reads the private mListener
        // by reflection and the test calls it as a swipe would.
        SwipeRefreshLayout.OnRefreshListener pull = field(refresh, "mListener");
        pull.onRefresh();
        // At the moment of refreshing, the layout is disabled and the adapter is already empty;
        // both recover once the new reply brings five items again.
        assertFalse(refresh.isEnabled());
        assertEquals(0, list().getAdapter().getItemCount());

        waitFor(() -> list().getAdapter().getItemCount() == 5);
        assertTrue(refresh.isEnabled());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void serverDownShowsErrorAndRetryLoads() throws Exception {
        // The class-level server hooks are called by hand here; finally restarts the server even
        // if an assertion fails, so later tests in the class can still reach it.
        stopServer();
        mActivity = Robolectric.setupActivity(MainActivity.class);
        mActivity.openFragment("activities");
        // Runs pending main-thread work, such as the fragment transaction, before the error view
        // is looked up.
        ShadowLooper.idleMainLooper();
        View error = mActivity.findViewById(R.id.list_error);
        try {
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(app().getString(R.string.activities_error), text(error, R.id.error_text));
            assertEquals(View.GONE, mActivity.findViewById(R.id.list_loader).getVisibility());
        } finally {
            startServer();
        }

        // Retry hides the error and shows the loader at once, before any reply; the loader hides
        // again once the five items arrive.
        error.findViewById(R.id.error_btn).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.list_loader).getVisibility());
        waitFor(() -> list().getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, mActivity.findViewById(R.id.list_loader).getVisibility());
    }

    /**
     * One activity's target, "seniors", is no option: it counts only under all.
     */
    @Test
    public void dropdownCountsAndFiltersByTarget() {
        openActivities();
        TextView dropdown = (TextView) mActivity.findViewById(R.id.activities_dropdown_text);
        // 5 = 2 Vuxna + 1 Unga + 1 Familj + 1 activity whose target, seniors, has no entry of its
        // own.
        assertEquals("Alla aktiviteter (5)", dropdown.getText().toString());

        mActivity.findViewById(R.id.activities_dropdown).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Vuxna (2)", dialog.getListView().getAdapter().getItem(1));
        assertEquals("Unga (1)", dialog.getListView().getAdapter().getItem(2));
        assertEquals("Familj (1)", dialog.getListView().getAdapter().getItem(3));

        // Position 1 is Vuxna: the dialog closes and the list shrinks to its two rows, the first
        // being the members-only meeting that row 1 showed before.
        shadowOf(dialog.getListView()).performItemClick(1);
        animate(mActivity);
        assertFalse(dialog.isShowing());
        assertEquals("Vuxna (2)", dropdown.getText().toString());
        assertEquals(2, list().getChildCount());
        assertEquals("Medlemsmöte i Göteborg", titles()[0]);

        // Signing in meanwhile shows the loaded activities again under the same filter.
        mController.pause();
        // startWithSavedUser reruns the application's onCreate while the screen is paused; after
        // resume the meeting in row 0 shows the read-more text instead of members-only.
        startSignedIn();
        mController.resume();
        animate(mActivity);
        assertEquals(2, list().getChildCount());
        assertEquals(app().getString(R.string.activities_read_more), text(list().getChildAt(0), R.id.activity_list_item_button));
    }

    @Test
    public void buttonsSwitchBetweenListAndMap() {
        openActivities();
        ViewGroup buttons = (ViewGroup) mActivity.findViewById(R.id.action_bar_buttons);
        // The first two children of the action bar's button group act as the list and map buttons,
        // and the disabled one marks the view being shown.
        View listButton = buttons.getChildAt(0);
        View mapButton = buttons.getChildAt(1);
        // The RecyclerView's grandparent and the map container's parent are the two views whose
        // visibility the buttons swap.
        View listView = (View) list().getParent().getParent();
        View mapView = (View) mActivity.findViewById(R.id.activities_map_container).getParent();
        assertFalse(listButton.isEnabled());

        mapButton.performClick();
        assertEquals(View.GONE, listView.getVisibility());
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertFalse(mapButton.isEnabled());
        assertTrue(listButton.isEnabled());

        listButton.performClick();
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(View.GONE, mapView.getVisibility());
    }

    @Test
    public void teaserOpensActivityOrLoginWhenLocked() {
        openActivities();

        // Row 0 is open and starts the detail screen with post id 104; row 1 is locked, so when
        // signed out it starts login for a result instead.
        list().getChildAt(0).performClick();
        Intent detail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(104, detail.getIntExtra("post_id", 0));

        list().getChildAt(1).performClick();
        ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void signedInUserOpensLockedActivity() {
        // Signing in before the screen opens lets locked row 1 start its detail screen with post
        // 102 and show the read-more text rather than members-only.
        startSignedIn();
        openActivities();

        list().getChildAt(1).performClick();
        assertEquals(102, shadowOf(mActivity).getNextStartedActivity().getIntExtra("post_id", 0));
        assertEquals(app().getString(R.string.activities_read_more), text(list().getChildAt(1), R.id.activity_list_item_button));
    }
}
