package se.zenratix.app;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.fragment.HomeFragment;

import static org.junit.Assert.assertTrue;

public class StartTest extends ApiTestCase {
    @Test
    public void signedOutStartOpensHome() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof HomeFragment);
        assertTrue(activity.findViewById(R.id.home_login).isShown());
    }
}
