package se.zenratix.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mikepenz.materialize.util.KeyboardUtil;

import java.util.Arrays;
import java.util.List;

import se.zenratix.app.Drawer;
import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.fragment.ActivitiesFragment;
import se.zenratix.app.fragment.BaseFragment;
import se.zenratix.app.fragment.DynamicPageFragment;
import se.zenratix.app.fragment.HomeFragment;
import se.zenratix.app.fragment.NotificationsFragment;
import se.zenratix.app.fragment.WebviewFragment;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.UserHandler;

/**
 * Hosts one fragment at a time in fragment_container and switches it by string key, from the
 * drawer or from the login result. It also tracks sign-in across pause and resume, and passes
 * location permission results to a single waiting listener.
 */
public class MainActivity extends BaseActivity {
    // id to identify location permission request
    public static final int PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Keys opened as DynamicPageFragment by the default branch of openFragment. A key that is
     * neither listed here nor matched by a case opens nothing, and openFragment returns false.
     */
    private static final String[] DYNAMIC_PAGE_SCREENS = {
        "about",
        "partners",
        "recipe",
        "tips_tricks",
        "membership"
    };

    /**
     * interface used for callbacks when the location permission is requested
     */
    public interface OnLocationPermissionListener {
        /**
         * called once the permission has been granted by the user
         */
        void onGranted();

        /**
         * called once the permission was denied by the user
         */
        void onDenied();
    }

    private Drawer mDrawer;

    // callback for location permission requests
    private OnLocationPermissionListener mLocationListener;

    // flag to see if user was signed in the last time the activity was paused
    private boolean mWasSignedIn = false;

    // flag to see if fragment was changed by onActivityResult
    private boolean mDidChangeFragment = false;

    // listen to API request finishing
    private ApiHandler.OnPagesUpdatedListener mPagesUpdatedListener = new ApiHandler.OnPagesUpdatedListener() {
        @Override
        public void onComplete() {
            // -1 means the unseen count is not known yet, so the badge is only set once a real
            // count exists.
            if (ApiHandler.getUnseenActivities() != -1) {
                mDrawer.setBadge(Drawer.MENU_PRIMARY, 1, ApiHandler.getUnseenActivities());
            }
        }

        @Override
        public void onError(int error) {}
    };

    // listen to API request finishing
    private ApiHandler.OnActivitiesUpdatedListener mActivitiesUpdatedListener = new ApiHandler.OnActivitiesUpdatedListener() {
        @Override
        public void onComplete() {
            // activities were updated, so remove the badge again
            mDrawer.setBadge(Drawer.MENU_PRIMARY, 1, 0);
        }

        @Override
        public void onError(int error) {}
    };

    private Drawer.OnItemSelectedListener mDrawerSelectListener = new Drawer.OnItemSelectedListener() {
        @Override
        public void onSelect(String key) {
            openFragment(key);
            mDrawer.close();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Window window = getWindow();
        // init transparent status bar on kitkat and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Removes the translucent flag from the attributes again right after setting it.
            // Drawing under the status bar then depends on the layout flags set below.
            window.getAttributes().flags = window.getAttributes().flags &
                ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // make status bar transparent on lolipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setupDrawer();

        FragmentManager fm = getSupportFragmentManager();
        // opens deafult fragment if none is active
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            BaseFragment fragment;
            // Signed-in users start on activities and everyone else starts on home. After that,
            // openFragment is the only thing that changes the page.
            if (UserHandler.isSignedIn()) {
                fragment = new ActivitiesFragment();
            } else {
                fragment = new HomeFragment();
            }
            fm.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
        }

        KeyboardUtil keyboardUtil = new KeyboardUtil(this, findViewById(android.R.id.content));
        keyboardUtil.enable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // A notifications page in the foreground is refreshed every time the activity comes back
        // to the front.
        if (fragment instanceof NotificationsFragment) {
            ((NotificationsFragment)fragment).refresh();
        }
        // Compares the current sign-in state with the one captured in onPause, so sign-in changes
        // made in another activity are picked up here.
        checkUserLoginStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both flags are reset at each pause, so that mDidChangeFragment only covers the
        // onActivityResult that comes before the next onResume.
        mDidChangeFragment = false;
        mWasSignedIn = UserHandler.isSignedIn();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are registered in setupDrawer and both touch mDrawer. They are removed so
        // they are not called after this activity is destroyed.
        ApiHandler.removeOnPagesUpdatedListener(mPagesUpdatedListener);
        ApiHandler.removeOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
        super.onDestroy();
    }

    public void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 1 is the value that onActivityResult matches. Both places must change
        // together.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // onActivityResult runs before onResume. Setting mDidChangeFragment here lets
            // checkUserLoginStatus skip notifying a fragment that was just created for the new
            // user.
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        // open the page requested by the login screen
                        if (intent.getStringExtra(LoginActivity.EXTRA_ACTION).equals(LoginActivity.ACTION_PAGE)) {
                            openFragment(intent.getStringExtra(LoginActivity.EXTRA_PAGE));
                        // user signed in, open activities if home is active
                        } else {
                            FragmentManager fm = getSupportFragmentManager();
                            Fragment fragment = fm.findFragmentById(R.id.fragment_container);
                            if (fragment instanceof HomeFragment) {
                                // Only the home page is replaced. Any other page stays in place
                                // and is told about the sign-in by checkUserLoginStatus instead.
                                mDidChangeFragment = openFragment("activities");
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * checks if user is now signed in, and props what needs to be propped if he is
     */
    private void checkUserLoginStatus() {
        // only run once after login, the first time onResume is called after signing in
        if (!mWasSignedIn && UserHandler.isSignedIn()) {
            // shows and hids drawer items to give user access to signed in features only
            mDrawer.hideMenu(Drawer.MENU_ANONYMOUS);
            mDrawer.showMenu(Drawer.MENU_USER);

            // notify views of login if they are in foreground
            if (!mDidChangeFragment) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.fragment_container);
                if (fragment instanceof ActivitiesFragment) {
                    ((ActivitiesFragment) fragment).didSignIn();
                } else if (fragment instanceof WebviewFragment) {
                    ((WebviewFragment) fragment).didSignIn();
                }
            }
        }
    }

    /**
     * opens the side drawer
     */
    public void openDrawer() {
        mDrawer.open();
    }

    /**
     * The drawer starts in the signed-out layout, with the user menu hidden and the primary and
     * anonymous menus shown. checkUserLoginStatus swaps the user and anonymous menus after sign-in.
     */
    private void setupDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.left_drawer);
        mDrawer = new Drawer(this, drawerView, drawerLayout);
        // hide signed in items
        mDrawer.hideMenu(Drawer.MENU_USER);
        mDrawer.showMenu(Drawer.MENU_PRIMARY);
        mDrawer.showMenu(Drawer.MENU_ANONYMOUS);
        // listen to user selects on drawer items
        mDrawer.setOnItemSelectedListener(mDrawerSelectListener);

        // update badge in activities menus with amount of unseen activities
        if (ApiHandler.getUnseenActivities() == -1) {
            // The count is not known yet. A pages update fills in the badge, and an activities
            // update resets it to 0.
            ApiHandler.addOnPagesUpdatedListener(mPagesUpdatedListener);
            ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
        } else {
            mDrawer.setBadge(Drawer.MENU_PRIMARY, 1, ApiHandler.getUnseenActivities());
        }
    }

    /**
     * replaces fragment by one identified by the given key, and returns if fragment was replaced or not
     */
    public boolean openFragment(String key) {
        // Returns true only when a new fragment was committed. "login" and "logout" act but return
        // false, and so do unknown keys and keys whose page is already showing.
        FragmentManager fragmentManager = getSupportFragmentManager();
        BaseFragment fragment = null;
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);

        String screen = null;
        // Screen name of the current dynamic page, if there is one. It is used to avoid replacing
        // a page with the same page.
        if (currentFragment instanceof DynamicPageFragment) {
            screen = ((DynamicPageFragment) currentFragment).getScreenName();
        }

        switch (key) {
            case "login":
                openLogin();
                break;
            case "logout":
                UserHandler.logout();
                break;
            case "delete_account":
                // "delete_account" opens the membership page and does nothing if that page is
                // already showing.
                if (screen == null || !screen.equals("membership")) {
                    fragment = DynamicPageFragment.newInstance(false, "membership");
                }
                break;
            case "jewelery":
                // Web pages are told apart only by their title argument. A page with the same
                // title counts as already open, whatever URL it holds.
                if (!(currentFragment instanceof WebviewFragment) ||
                        !Utils.getStringResource(this, R.string.jewelery_title).equals(
                                ((WebviewFragment) currentFragment).getArguments().getString("title"))) {

                    fragment = WebviewFragment.newInstance(false,
                        Utils.getStringResource(this, R.string.jewelery_title),
                        Utils.getStringResource(this, R.string.url_jewelery));
                }
                break;
            case "forgot_password":
                if (!(currentFragment instanceof WebviewFragment) ||
                        !Utils.getStringResource(this, R.string.forgot_password_title).equals(
                                ((WebviewFragment) currentFragment).getArguments().getString("title"))) {

                    fragment = WebviewFragment.newInstance(false,
                        Utils.getStringResource(this, R.string.forgot_password_title),
                        Utils.getStringResource(this, R.string.url_forgot_password));
                }
                break;
            case "shop":
                if (!(currentFragment instanceof WebviewFragment) ||
                        !Utils.getStringResource(this, R.string.shop_title).equals(
                                ((WebviewFragment) currentFragment).getArguments().getString("title"))) {

                    fragment = WebviewFragment.newInstance(false,
                        Utils.getStringResource(this, R.string.shop_title),
                        ApiHandler.getShopUrl());
                }
                break;
            case "notifications":
                if (!(currentFragment instanceof NotificationsFragment)) {
                    fragment = NotificationsFragment.newInstance(false);
                }
                break;
            case "activities":
                if (!(currentFragment instanceof ActivitiesFragment)) {
                    fragment = new ActivitiesFragment();
                }
                break;
            case "home":
                if (!(currentFragment instanceof HomeFragment)) {
                    fragment = new HomeFragment();
                }
                break;
            default:
                // NOTE: all pages that are handled by the api are handled in default case
                // holds a list of all screens handled by the API
                List<String> dynamicPages = Arrays.asList(DYNAMIC_PAGE_SCREENS);
                if (dynamicPages.contains(key)) {
                    if (screen == null || !screen.equals(key)) {
                        fragment = DynamicPageFragment.newInstance(false, key);
                    }
                }
                break;
        }

        if (fragment == null) {
            return false;
        }

        // The transaction is not added to the back stack, so the replaced fragment is discarded
        // rather than kept for back navigation.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit();
        return true;
    }

    /**
     * checks if the location permission is already granted, and if not, requests it
     */
    public void requestLocationPermission(OnLocationPermissionListener listener) {
        // check if coarse and/or fine locatione are granted
        boolean coarse = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
        boolean fine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION)  ==
            PackageManager.PERMISSION_GRANTED;

        // return permission granted if either coarse or fine is granted
        if (coarse || fine) {
            // Either grant is enough. The listener is called at once and is not stored.
            listener.onGranted();
        // no permissions granted yet, request both
        } else {
            // Only one listener is kept. A second request made before the result arrives replaces
            // the first listener, and the first one is never called.
            mLocationListener = listener;
            // request for permissions, this will bring up the permissions request dialog
            // once completed, onRequestPermissionsResult will be called below
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                },
                PERMISSIONS_REQUEST_LOCATION
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // location permissions request
            case PERMISSIONS_REQUEST_LOCATION:
                // Null when no request from this activity is pending.
                if (mLocationListener != null) {
                    boolean granted = false;
                    // Any granted entry counts, matching the coarse-or-fine rule in
                    // requestLocationPermission. An empty result array counts as denied.
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            granted = true;
                        }
                    }
                    // verify result from user
                    // permission is granted
                    if (granted) {
                        mLocationListener.onGranted();
                    // permission is denied
                    } else {
                        mLocationListener.onDenied();
                    }
                    // this listener only works once
                    mLocationListener = null;
                }
                break;
        }
    }
}
