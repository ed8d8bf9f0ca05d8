/*
 * Runs Robolectric tests of the drawer pages that DynamicPageFragment draws from page data. open
 * starts a fresh MainActivity, clicks the drawer item for a key and returns the body_items
 * container, whose children texts and listIcon read by type. The tests cover a recipe with every
 * kind of body item and its error and retry, the about page before and after the pages are fetched
 * again, and the delete_account key opening the membership page.
 */
package se.zenratix.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.DynamicPageFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DynamicPageTest extends ApiTestCase {
    private MainActivity mActivity;

    private ViewGroup open(String key) {
        // Each call replaces mActivity with a new screen, so a later open reads the pages state as
        // it is at that moment.
        mActivity = Robolectric.setupActivity(MainActivity.class);
        drawerItem(mActivity, key).performClick();
        ShadowLooper.idleMainLooper();
        return (ViewGroup) mActivity.findViewById(R.id.body_items);
    }

    /**
     * The texts of the body, in order; a list item is its icon's drawable id and its text.
     */
    private static List<String> texts(ViewGroup body) {
        List<String> texts = new ArrayList<>();
        // Children that are neither TextView nor LinearLayout, such as images, are skipped, so the
        // indexes count only text items.
        for (int i = 0; i < body.getChildCount(); i++) {
            View item = body.getChildAt(i);
            if (item instanceof TextView) {
                texts.add(((TextView) item).getText().toString());
            } else if (item instanceof LinearLayout) {
                texts.add(((TextView) ((LinearLayout) item).getChildAt(1)).getText().toString());
            }
        }
        return texts;
    }

    private static ImageView listIcon(ViewGroup body, String text) {
        for (int i = 0; i < body.getChildCount(); i++) {
            View item = body.getChildAt(i);
            if (item instanceof LinearLayout && ((TextView) ((LinearLayout) item).getChildAt(1)).getText().toString().equals(text)) {
                return (ImageView) ((LinearLayout) item).getChildAt(0);
            }
        }
        // Reached when no list row carries that exact text.
        throw new AssertionError(text);
    }

    @Test
    public void recipeLoadsFromApiWithEveryBodyType() {
        ViewGroup body = open("recipe");
        View loader = mActivity.findViewById(R.id.page_loader);
        // The recipe comes from the network, so the test waits for the page loader to hide before
        // reading the body.
        waitFor(() -> loader.getVisibility() == View.GONE);
        assertEquals("Veckans recept", ((TextView) mActivity.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals("Kantarellsoppa", texts(body).get(0));
        assertEquals("En krämig soppa för fyra personer.", texts(body).get(1));
        assertEquals("Ingredienser", texts(body).get(2));
        assertEquals("300 g kantareller", texts(body).get(3));
        // getCreatedFromResId gives the drawable resource the icon was built from: a dot for an
        // ingredient, a checkbox for a step.
        assertEquals(R.drawable.list_icon_dot, shadowOf(listIcon(body, "300 g kantareller").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.list_icon_checkbox, shadowOf(listIcon(body, "Häll på grädden").getDrawable()).getCreatedFromResId());
        assertEquals("http://localhost:8737/bilder/soppa.jpg",
            field(mActivity.findViewById(R.id.top_image), "mUrl"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.top_image).getVisibility());

        NetworkImageView image = null;
        View button = null;
        for (int i = 0; i < body.getChildCount(); i++) {
            View item = body.getChildAt(i);
            // Looks for a body image other than the top image and for the TextView reading Fler
            // recept; if several match, the last one wins.
            if (item instanceof NetworkImageView && item.getId() != R.id.top_image) image = (NetworkImageView) item;
            if ("Fler recept".equals(item instanceof TextView ? ((TextView) item).getText().toString() : null)) button = item;
        }
        assertEquals("http://localhost:8737/bilder/kantareller.jpg", field(image, "mUrl"));

        // The button opens its link in a browser view intent.
        button.performClick();
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:8737/recept"), browser.getData());
    }

    @Test
    public void recipeErrorRetries() throws Exception {
        // The server stops before open, so the first recipe request fails and shows the recipe
        // error text with the loader hidden.
        stopServer();
        View error;
        try {
            open("recipe");
            error = mActivity.findViewById(R.id.error_view);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(app().getString(R.string.recipe_error),
                ((TextView) error.findViewById(R.id.error_text)).getText().toString());
            assertEquals(View.GONE, mActivity.findViewById(R.id.page_loader).getVisibility());
        } finally {
            startServer();
        }

        // Retry shows the loader at once; once it hides, the error is gone and the recipe title is
        // the first text.
        error.findViewById(R.id.error_btn).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.page_loader).getVisibility());
        waitFor(() -> mActivity.findViewById(R.id.page_loader).getVisibility() == View.GONE);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("Kantarellsoppa", texts((ViewGroup) mActivity.findViewById(R.id.body_items)).get(0));
    }

    @Test
    public void pagesReadBundledFileUntilApiRepliesThenCache() {
        // Deleting the cached pages file changes what about shows: its third text and its final
        // link to the site root are checked.
        new File(app().getCacheDir(), "pages_json").delete();
        ViewGroup about = open("about");
        assertEquals("Det här gör vi", texts(about).get(2));
        assertEquals(View.GONE, mActivity.findViewById(R.id.top_image).getVisibility());
        about.getChildAt(about.getChildCount() - 1).performClick();
        assertEquals(Uri.parse("http://localhost:8737"), shadowOf(mActivity).getNextStartedActivity().getData());

        // After a fresh updatePages, a new open of about shows just two texts: [Om föreningen, Vi
        // ordnar aktiviteter för medlemmar i hela Sverige.].
        updatePages();
        assertEquals("[Om föreningen, Vi ordnar aktiviteter för medlemmar i hela Sverige.]",
            texts(open("about")).toString());
    }

    @Test
    public void deleteAccountOpensMembership() {
        startSignedIn();
        open("delete_account");
        // The delete_account key shows the screen named membership, with the title Bli medlem.
        assertEquals("membership", ((DynamicPageFragment) shownFragment(mActivity)).getScreenName());
        assertEquals("Bli medlem", ((TextView) mActivity.findViewById(R.id.action_bar_title)).getText().toString());
    }
}
