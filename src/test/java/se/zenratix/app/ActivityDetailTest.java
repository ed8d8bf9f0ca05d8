/*
 * Runs Robolectric tests of the single-activity detail screen, ActivityActivity, opened with a
 * post_id extra against the local test server. open first fills ApiHandler's activity list with
 * loadActivities, then builds the screen and draws it so the views settle. The tests check the
 * shown fields and header image, the image's scroll offset, the SMS contact intent, and signing up
 * signed out, signed in and with the server stopped.
 */
package se.zenratix.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.activities.LoginActivity;
import se.zenratix.app.fragment.ActivityFragment;
import se.zenratix.app.fragment.NotificationsFragment;
import se.zenratix.app.utils.ApiHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityDetailTest extends ApiTestCase {
    private ActivityActivity open(int postId) {
        loadActivities();
        ActivityActivity activity = Robolectric.buildActivity(ActivityActivity.class,
            new Intent(app(), ActivityActivity.class).putExtra("post_id", postId)).setup().get();
        animate(activity);
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsActivityAndScrollsItsImage() {
        ActivityActivity activity = open(101);

        assertEquals("Vårvandring i Tyresta", text(activity, R.id.action_bar_title));
        assertEquals("Tyresta by, Tyresta nationalpark", text(activity, R.id.activity_list_item_location));
        assertEquals("27/05/15", text(activity, R.id.activity_list_item_date));
        assertEquals("10:00", text(activity, R.id.activity_list_item_time));
        assertEquals("2 deltagare", text(activity, R.id.activity_list_item_attending));
        assertEquals("En lugn vandring på tolv kilometer. Ta med matsäck.", text(activity, R.id.activity_description).trim());
        NetworkImageView image = (NetworkImageView) activity.findViewById(R.id.activity_top_image);
        // NetworkImageView keeps the URL it was given in the private field mUrl, which field reads
        // by reflection.
        assertEquals("http://localhost:8737/bilder/tyresta.jpg", field(image, "mUrl"));
        // The header keeps an 800 by 600 shape: with integer division a 1080-pixel width gives
        // 1080 * 600 / 800 = 810 pixels of height.
        assertEquals(image.getLayoutParams().width * 600 / 800, image.getLayoutParams().height);

        activity.findViewById(R.id.activity_scrollview).scrollTo(0, 100);
        // A 100-pixel page scroll moves the image's own content by -40, so the image trails the
        // page by a factor of -0.4 at this offset.
        assertEquals(-40, image.getScrollY());
    }

    @Test
    public void noActivityIsFoundWhileActivitiesLoad() {
        // Asking for a new update right after a finished load leaves getActivity(101) null until
        // the new reply arrives; waitFor then finds the post again.
        loadActivities();
        ApiHandler.updateActivities();
        assertNull(ApiHandler.getActivity(101));
        waitFor(() -> ApiHandler.getActivity(101) != null);
    }

    @Test
    public void contactOpensSmsToAuthor() {
        ActivityActivity activity = open(101);
        activity.findViewById(R.id.activity_contact).performClick();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The contact button opens an SMS view intent addressed to the author's phone number.
        assertEquals(Uri.fromParts("sms", "0701234567", null), sms.getData());
    }

    @Test
    public void signUpSignedOutOpensLogin() {
        // Post 105 needs a signed-in user to sign up, so while signed out the button starts login
        // for a result.
        ActivityActivity activity = open(105);
        activity.findViewById(R.id.activity_signup).performClick();

        assertEquals(LoginActivity.class.getName(),
            shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void attendOpensNotificationsAndUnattendAfterBack() {
        startSignedIn();
        ActivityActivity activity = open(105);
        TextView signup = (TextView) activity.findViewById(R.id.activity_signup);
        assertEquals(app().getString(R.string.activity_attend), signup.getText().toString());

        // Signed in, attending switches the fragment to NotificationsFragment, toasts success and
        // changes the button label to unattend.
        signup.performClick();
        waitFor(() -> shownFragment(activity) instanceof NotificationsFragment);
        assertEquals(app().getString(R.string.activity_attend_success), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.activity_unattend), signup.getText().toString());
        // The server now lists the user among the attendees.
        waitFor(() -> activity.findViewById(R.id.activities_list_recycler) != null
            && ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.activities_list_recycler)).getAdapter().getItemCount() == 3);

        // The first back returns to the detail fragment; after unattending, the second back
        // finishes the activity.
        activity.onBackPressed();
        animate(activity);
        assertTrue(shownFragment(activity) instanceof ActivityFragment);

        signup.performClick();
        // The unattend reply comes from the network, so the test waits on the toast text before
        // checking that the label is back to attend.
        waitFor(() -> app().getString(R.string.activity_unattend_sucess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app().getString(R.string.activity_attend), signup.getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attendWithoutServerShowsError() throws Exception {
        startSignedIn();
        ActivityActivity activity = open(105);
        // The server stops only after open, so the screen has loaded; the attend request then
        // fails, shows the error toast and leaves the label at attend, and finally restarts the
        // server.
        stopServer();
        try {
            activity.findViewById(R.id.activity_signup).performClick();
            waitFor(() -> app().getString(R.string.activity_attend_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startServer();
        }
        assertEquals(app().getString(R.string.activity_attend),
            ((TextView) activity.findViewById(R.id.activity_signup)).getText().toString());
    }
}
