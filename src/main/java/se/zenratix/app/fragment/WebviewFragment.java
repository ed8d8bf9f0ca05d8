/*
 * The URL from the arguments is loaded once, on the first onResume after the view is built, and
 * every load the fragment starts goes through loadUrlWithHeaders. The WebViewClient intercepts
 * links to the app's own site, reloading them with the app parameter through that same method, and
 * keeps the back and forward buttons in step with the history. The chrome client drives the
 * progress bar. didSignIn reads the redirect_to parameter of the current page and loads that
 * target with the app parameter.
 */
package se.zenratix.app.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.mobiwise.library.ProgressLayout;

import java.util.HashMap;
import java.util.Map;

import se.zenratix.app.R;
import se.zenratix.app.model.User;
import se.zenratix.app.utils.UserHandler;

/**
 * Shows a URL in a WebView; pages on the app's own site get an app=1 query parameter and, when
 * signed in and over https, auth headers.
 */
public class WebviewFragment extends BaseFragment {

    /**
     * The three values are stored as arguments and read back in onCreateView.
     */
    public static WebviewFragment newInstance(boolean showBackButton, String title, String url) {
        Bundle args = new Bundle();
        args.putBoolean("show_back_button", showBackButton);
        args.putString("title", title);
        args.putString("url", url);
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String mTitle;
    private String mUrl;

    /**
     * Cleared on every onCreateView, so a newly built view loads the URL on its next resume while
     * later resumes leave the page alone.
     */
    private boolean mWasLoaded;

    private WebView mWebView;
    private ProgressLayout mProgressBar;

    private View mLeftNav;
    private View mRightNav;

    /**
     * Shared by both buttons: the left button goes back when it can, and any other click, or a
     * left click with no back history, goes forward when possible.
     */
    private View.OnClickListener mNavOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.web_view_nav_left
                    && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else if(mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        };

    private WebViewClient mWebViewClient =
        new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!isInternalSiteUrl(url)) {
                    return false;
                }

                String newUrl = appendAppParam(url);

                if(!newUrl.equals(url)) {
                    // Returning true after loading the rewritten URL stops the WebView from also
                    // loading the original one.
                    loadUrlWithHeaders(newUrl);
                    return true;
                }

                return false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Each history change re-enables or disables the two nav buttons to match what the
                // WebView can do.
                mLeftNav.setEnabled(view.canGoBack());
                mRightNav.setEnabled(view.canGoForward());
            }
        };

    private WebChromeClient mWebChromeClient =
        new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setWebviewProgress(progress);
            }
        };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        // Inflate Layout
        View view = inflater.inflate(
            R.layout.fragment_webview,
            container,
            false);

        Bundle args = getArguments();
        // Assumes the fragment was built with newInstance, since the arguments are read without a
        // null check.
        mTitle = args.getString("title");
        mUrl = args.getString("url");

        // Navigation
        setActionBarTitle(view, mTitle);
        setActionBarPadding(view);
        // Here the back arrow defaults to hidden, unlike NotificationsFragment.
        boolean showBack = args.getBoolean("show_back_button", false);
        if(showBack) {
            hideBurger(view);
            showActionBarBack(view);
            addActionBarBackClick(view);
        } else {
            hideActionBarBack(view);
            showBurger(view);
            addBurgerClick(view);
        }

        // Webview
        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mProgressBar = (ProgressLayout) view.findViewById(R.id.webview_progress);

        // Navigation
        mLeftNav = view.findViewById(R.id.web_view_nav_left);
        mLeftNav.setOnClickListener(mNavOnClickListener);
        // Both buttons start disabled until doUpdateVisitedHistory reports history to move
        // through.
        mLeftNav.setEnabled(false);
        mRightNav = view.findViewById(R.id.web_view_nav_right);
        mRightNav.setOnClickListener(mNavOnClickListener);
        mRightNav.setEnabled(false);

        mWasLoaded = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!mWasLoaded) {
            loadUrlWithHeaders(mUrl);
            mWasLoaded = true;
        }
    }

    private void setWebviewProgress(int progress) {
        // progress runs from 0 to 100; the bar hides at 100 and shows again as soon as a new load
        // reports less.
        mProgressBar.setCurrentProgress(progress);

        if(progress == 100) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void loadUrlWithHeaders(String url) {
        // The user id and auth key go only to the app's own host, only over https, and only when
        // signed in.
        if(!UserHandler.isSignedIn() || !isInternalSiteUrl(url) || !url.startsWith("https://")) {
            mWebView.loadUrl(url);
        } else {
            User user = UserHandler.getUser();

            // Holds only the two auth values, passed with this single load request.
            Map<String, String> headers = new HashMap<>(2);
            headers.put("X-User-Id", user.user_id);
            headers.put("X-Auth-Key", user.auth_key);

            mWebView.loadUrl(url, headers);
        }
    }

    private String appendAppParam(String url) {
        Uri uri = Uri.parse(url);

        String query = uri.getQueryParameter("app");
        if(query != null && query.equals("1")) {
            return url;
        }

        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("app", "1");

        return builder.build().toString();
    }

    private boolean isInternalSiteUrl(String url) {
        final String BASE_URL = getResources().getString(R.string.url_base);

        String baseHost = Uri.parse("http://" + BASE_URL).getHost();
        String host = Uri.parse(url).getHost();
        if(baseHost == null || host == null) {
            return false;
        }

        if(!host.equalsIgnoreCase(baseHost)
            && !host.equalsIgnoreCase("www." + baseHost)) {
            return false;
        }

        return (url.startsWith("http://" + BASE_URL)
            || url.startsWith("https://" + BASE_URL)
            || url.startsWith("http://www." + BASE_URL)
            || url.startsWith("https://www." + BASE_URL));
    }

    /**
     * Returns null when the current page has no redirect_to parameter.
     */
    public String getLoginRedirectUrl() {
        String url = mWebView.getUrl();
        Uri uri = Uri.parse(url);

        return uri.getQueryParameter("redirect_to");
    }

    /**
     * Does nothing when there is no redirect target; otherwise the target is loaded with the app
     * parameter and, if eligible, the auth headers.
     */
    public void didSignIn() {
        String url = getLoginRedirectUrl();
        if(url != null) {
            loadUrlWithHeaders(appendAppParam(url));
        }
    }
}
