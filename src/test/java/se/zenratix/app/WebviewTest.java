/*
 * Tests the web page screens that MainActivity opens by key, using ShadowWebView, which records
 * loads, headers and back or forward calls without fetching anything. open builds MainActivity
 * with a kept controller, opens the fragment for the key and idles the looper before returning the
 * WebView. The tests call the page's WebChromeClient and WebViewClient directly to simulate
 * progress, history changes and link taps. They check when own-site links get the app=1 parameter
 * and when they also get the user id and auth key headers.
 */
package se.zenratix.app;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.utils.UserHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebviewTest extends ApiTestCase {
    private ActivityController<MainActivity> mController;

    private WebView open(String key) {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mController.get().openFragment(key);
        ShadowLooper.idleMainLooper();
        return (WebView) mController.get().findViewById(R.id.web_view);
    }

    @Test
    public void shopLoadsWithProgressAndHistory() {
        WebView web = open("shop");
        ShadowWebView shadow = shadowOf(web);
        // Signed out, the shop page loads with no extra headers at all.
        assertEquals("https://localhost:8737/butik", shadow.getLastLoadedUrl());
        assertNull(shadow.getLastAdditionalHttpHeaders());

        View progress = mController.get().findViewById(R.id.webview_progress);
        // Progress below 100 keeps the bar visible, and 100 hides it.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        View back = mController.get().findViewById(R.id.web_view_nav_left);
        View forward = mController.get().findViewById(R.id.web_view_nav_right);
        // Back stays disabled until the client is told of a history change with a page behind it.
        // The pushed entries give the shadow that history.
        assertFalse(back.isEnabled());
        shadow.pushEntryToHistory("http://localhost:8737/butik");
        shadow.pushEntryToHistory("http://localhost:8737/butik/skor");
        shadow.getWebViewClient().doUpdateVisitedHistory(web, "http://localhost:8737/butik/skor", false);
        assertTrue(back.isEnabled());
        // The click must call goBack once. The visit to the first page is then reported by hand,
        // after which back must be off and forward on.
        back.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.getWebViewClient().doUpdateVisitedHistory(web, "http://localhost:8737/butik", false);
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
    }

    @Test
    public void ownSiteLinksGetAppParamAndHeadersWhenSignedIn() {
        startSignedIn();
        WebView web = open("jewelery");
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        assertEquals(app().getString(R.string.url_jewelery), shadow.getLastLoadedUrl());
        // The first load of a signed-in page carries the user id header.
        assertEquals("7", shadow.getLastAdditionalHttpHeaders().get("X-User-Id"));

        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.localhost:8737/smycken/ringar"));
        assertEquals("https://www.localhost:8737/smycken/ringar?app=1", shadow.getLastLoadedUrl());
        assertEquals("a7f3c9e1d2b4", shadow.getLastAdditionalHttpHeaders().get("X-Auth-Key"));

        // Returning false leaves loading to the WebView. A link that already carries app=1 is left
        // alone, and so is a foreign host that only names the own host in its query, so the last
        // load stays unchanged.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://localhost:8737/smycken?app=1"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.org/?u=localhost:8737"));
        assertEquals("https://www.localhost:8737/smycken/ringar?app=1", shadow.getLastLoadedUrl());

        // Over plain http the link still gets app=1, but the user id and auth key stay unsent.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8737/smycken/ringar"));
        assertEquals("http://localhost:8737/smycken/ringar?app=1", shadow.getLastLoadedUrl());
        // Null here means the http load was made with no header map at all, not with an empty one.
        assertNull(shadow.getLastAdditionalHttpHeaders());
    }

    @Test
    public void signedOutOwnSiteLinkGetsNoHeaders() {
        // The forgot password page opens signed out, and an own-site link on it gets app=1 but no
        // headers.
        WebView web = open("forgot_password");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8737/sida"));
        assertEquals("http://localhost:8737/sida?app=1", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
    }

    @Test
    public void signInLoadsRedirectPage() {
        WebView web = open("shop");
        // Loads a sign-in page whose redirect_to holds an encoded https checkout address. The
        // screen is then paused while the login happens outside it.
        web.loadUrl("http://localhost:8737/logga-in?redirect_to=https%3A%2F%2Flocalhost%3A8737%2Fkassa");
        mController.pause();

        final boolean[] signedIn = {false};
        // The login runs through UserHandler directly, and the listener lets the test wait for
        // success before resuming the screen.
        UserHandler.addOnLoginResponseListener(new UserHandler.OnLoginResponseListener() {
            @Override
            public void onSuccess() {
                signedIn[0] = true;
            }

            @Override
            public void onError(int errType) {}
        });
        UserHandler.login("anna", "hemligt");
        waitFor(() -> signedIn[0]);
        mController.resume();

        // On resume, the page must load the decoded redirect target with app=1 and send the
        // now-known user id header.
        assertEquals("https://localhost:8737/kassa?app=1", shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("7", headers.get("X-User-Id"));
    }
}
