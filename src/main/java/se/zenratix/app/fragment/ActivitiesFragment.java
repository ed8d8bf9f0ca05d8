package se.zenratix.app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.zenratix.app.R;
import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.model.Activity;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.UserHandler;
import se.zenratix.app.view.ActivitiesListView;
import se.zenratix.app.view.ActivitiesMapView;

/**
 * Shows the activities held by ApiHandler either as a list or as a map, with a dropdown that
 * filters them by target key. The list and the map always receive the same filtered array.
 */
public class ActivitiesFragment extends BaseFragment implements
        ActivitiesListView.OnActivitiesListActionListener,
        ActivitiesMapView.OnActivitiesMapActionListener {

    /**
     * These values double as the child indexes of the action bar buttons and as the tags read back
     * when a button is clicked.
     */
    private static final int VIEW_LIST = 0;
    private static final int VIEW_MAP = 1;

    private ActivitiesListView mListView;
    private ActivitiesMapView mMapView;
    private Activity[] mActivities;
    private boolean mLoaded;
    private int mCurrentView;
    private TextView mDropdownText;
    private AlertDialog mDropdownDialog;
    // holds untranslated keys, used to filter activities
    private String[] mOptionKeys;
    // holds options from strings.xml as defined translated, used to display dropdown
    private String[] mOptionValues;
    // holds translations and numer of target activities for each option, modified by method
    private String[] mOptionTexts;
    // index of user selected activity type in dropdown
    private int mSelectedOption = 0;
    // buttons in action bar
    private Button mListButton;
    private Button mMapButton;

    // listen to API request finishing
    private ApiHandler.OnActivitiesUpdatedListener mActivitiesUpdatedListener = new ApiHandler.OnActivitiesUpdatedListener() {
        @Override
        public void onComplete() {
            // add activities to view and hide loader
            Activity[] activities = ApiHandler.getActivities();
            loadingFinished(activities);
        }

        @Override
        public void onError(int error) {
            // stop refresh animation
            mListView.setRefreshing(false);
            // show retry button to try this API request again
            mListView.hideLoader();
            mListView.showError();
            mLoaded = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_activities, container, false);
        setActionBarPadding(view);
        addBurgerClick(view);
        initActionBarButtons(view);

        // The two arrays are index-aligned: option i shows value i and filters by key i. Index 0
        // applies no filter.
        mOptionValues = getResources().getStringArray(R.array.activities_option_values);
        mOptionKeys = getResources().getStringArray(R.array.activities_option_keys);
        // Filled by updateDropdown on each load, and shown in the dialog built below from this
        // same array.
        mOptionTexts = new String[mOptionValues.length];
        mDropdownText = (TextView) view.findViewById(R.id.activities_dropdown_text);
        mDropdownText.setText(mOptionValues[0]); // this is real default
        View dropdownWrapper = view.findViewById(R.id.activities_dropdown);
        dropdownWrapper.setOnClickListener(mDropdownClick);
        // The dialog is created once per view, with mSelectedOption as the item checked at the
        // start.
        mDropdownDialog = new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setOnCancelListener(mDropdownCancelListener)
                .setSingleChoiceItems(mOptionTexts, mSelectedOption, mDropdownDoneListener).create();

        // holds activities map view and list view
        FrameLayout viewContainer = (FrameLayout) view.findViewById(R.id.activities_view_container);

        mListView = new ActivitiesListView(getContext());
        mListView.showLoader();
        mListView.setOnActivitiesListActionListener(this);
        viewContainer.addView(mListView);

        mMapView = new ActivitiesMapView(getContext());
        mMapView.setMainActivity((MainActivity) getActivity());
        mMapView.setVisibility(View.GONE); // list is default view
        // Map lifecycle calls are forwarded from this method and from onResume, onPause,
        // onLowMemory, onDestroy and onSaveInstanceState below.
        mMapView.onCreate(savedInstanceState);
        mMapView.setOnActivitiesMapActionListener(this);
        viewContainer.addView(mMapView);

        // reset current view, we don't know what it was yet
        mCurrentView = -1;

        // mLoaded keeps the dropdown and the list/map buttons inactive until activities are on
        // screen.
        mLoaded = false;
        Activity[] activities = ApiHandler.getActivities();
        int currentView = VIEW_LIST;

        // resuming after state save, and activities have been downloaded previously
        if (savedInstanceState != null && activities != null) {
            // restore previous state
            currentView = savedInstanceState.getInt("currentView");

            // activities exist, so load list and map
            loadingFinished(activities);
        // first start, load activities from API
        } else {
            // The listener is registered before the request starts, so the completion is not
            // missed.
            ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
            // get activities from server
            ApiHandler.updateActivities();
        }
        // open current active view, if it has not changed, won't do anything
        openView(currentView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // The pending activities request is cancelled together with this fragment.
        ApiHandler.cancelCurrentActivitiesRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, but only when activities are still available there.
        outState.putInt("currentView", mCurrentView);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Keeps the unfiltered array, so that a later dropdown change filters from the full set and
     * not from an earlier result.
     */
    private void loadingFinished(Activity[] activities) {
        // save orginal set of activities, and filter based on dropdown selection
        mActivities = activities;

        mListView.setRefreshing(false);
        mListView.hideLoader();
        mListView.hideError();
        updateDropdown(activities);
        // filter activities if needed
        applyFilters(activities);
        mLoaded = true;
    }

    private void applyFilters(Activity[] activities) {
        // Option 0 shows everything. For example, with option 2 selected only activities whose
        // target equals mOptionKeys[2] are kept.
        if (mSelectedOption != 0) {
            // holds activities filtered by key
            List<Activity> filtered = new ArrayList<>();
            // get target key to use as filter
            String key = mOptionKeys[mSelectedOption];
            // iterate over activities and remove all that does not have correct target
            for (Activity activity : activities) {
                // This is an exact, case-sensitive match against the option key.
                if (activity.fields.target.equals(key)) {
                    filtered.add(activity);
                }
            }
            // convert list into activities array type
            activities = filtered.toArray(new Activity[filtered.size()]);
        }

        mListView.setActivities(activities);
        mMapView.addMarkers(activities);
    }

    /**
     * adds number of results to all types mentioned in strings.xml
     */
    private void updateDropdown(Activity[] acs) {
        // holds activity type occurance data for purpose of translated labels
        HashMap<String, Integer> types = new HashMap<>();
        // fill types with zero counts
        for (String key : mOptionKeys) {
            // Every configured key starts at 0, so options with no matching activities still show
            // "(0)".
            types.put(key, 0);
        }
        // add number of "all" itmes (same as number of activities)
        types.put("all", acs.length);

        // make list of occurence of all types based on target key
        for (Activity ac : acs) {
            // A target that is not a configured key counts from 0 and shows in no option.
            int occurance = types.containsKey(ac.fields.target) ? types.get(ac.fields.target) + 1 : 1;
            types.put(ac.fields.target, occurance);
        }

        // fill option texts with translated names and counts
        for (int i = 0; i < mOptionKeys.length; i++) {
            String occurance = String.valueOf(types.get(mOptionKeys[i]));
            // For example, value V with 3 matching activities becomes "V (3)". The "all" option
            // shows the total number of activities.
            mOptionTexts[i] = mOptionValues[i] + " (" + occurance + ")";
            // reset for next loop
            types.put(mOptionKeys[i], 0);
        }

        // change dropdown text to show the updated count of the selected option
        mDropdownText.setText(mOptionTexts[mSelectedOption]);
    }

    /**
     * init action bar list/map view buttons
     */
    private void initActionBarButtons(View view) {
        ViewGroup buttons = (ViewGroup) view.findViewById(R.id.action_bar_buttons);
        // The button order in the layout must match VIEW_LIST (0) and VIEW_MAP (1).
        mListButton = (Button) buttons.getChildAt(VIEW_LIST);
        mListButton.setTag(VIEW_LIST);
        mListButton.setOnClickListener(mViewButtonClickListener);
        mMapButton = (Button) buttons.getChildAt(VIEW_MAP);
        mMapButton.setTag(VIEW_MAP);
        mMapButton.setOnClickListener(mViewButtonClickListener);
    }

    /**
     * uses the given view index to disable/enable the correct view buttons in the action bar
     */
    private void setEnabledActionBarButton(int view) {
        switch (view) {
            case VIEW_LIST:
                mListButton.setEnabled(false);
                mMapButton.setEnabled(true);
                break;
            case VIEW_MAP:
                mListButton.setEnabled(true);
                mMapButton.setEnabled(false);
                break;
        }
    }

    /**
     * opens view corresponding to the given identifier constant
     */
    private void openView(int view) {
        // Runs before the early return, so the button states are applied even when the view does
        // not change.
        setEnabledActionBarButton(view);

        // return if this view is already open
        if (mCurrentView != -1 && mCurrentView == view) {
            return;
        }

        switch (view) {
            case VIEW_MAP:
                mListView.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
                // The map is loaded only when it is first shown, not when the fragment is created.
                mMapView.loadMap();
                break;
            case VIEW_LIST:
                mListView.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.GONE);
                break;
        }

        // save currently open view to prevent opening the same view twice
        mCurrentView = view;
    }

    /**
     * Called by MainActivity after sign-in while this fragment is in the foreground. Loaded data
     * is shown again; otherwise the activities are fetched anew.
     */
    public void didSignIn() {
        Activity[] activities = ApiHandler.getActivities();
        if (mLoaded && activities != null) {
            // user signed in, show the loaded activities again under the selected filter
            applyFilters(activities);
        } else {
            // switch to list view while loading
            if (mCurrentView != VIEW_LIST) {
                // The loader lives in the list view, so the list must be visible while loading.
                openView(VIEW_LIST);
            }
            mListView.showLoader();
            // start refreshing list view
            onRefresh();
        }
    }

    @Override
    public void onErrorRetryClick() {
        // Keeps the dropdown and the view buttons inactive until the retried request completes.
        mLoaded = false;
        ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
        ApiHandler.updateActivities();
        mListView.hideError();
        mListView.showLoader();
    }

    @Override
    public void onRefresh() {
        // Same gating as a retry: the filter and view controls ignore clicks until the refresh
        // completes.
        mLoaded = false;
        // clear list so old data does not remain unintended
        mListView.setActivities(null);
        // add API request listener and wait for response...
        ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
        // update activities from API server
        ApiHandler.updateActivities();
    }

    @Override
    public void onActivityClick(int postID) {
        // convert pist id to real activity
        Activity activity = null;
        // Searches the unfiltered set, so clicks from a filtered list still resolve. An id that is
        // not found does nothing.
        for (Activity ac : mActivities) {
            if (ac.post_id == postID) {
                activity = ac;
                break;
            }
        }
        if (activity == null) {
            return;
        }
        // open activity
        MainActivity main = (MainActivity) getActivity();
        // Locked activities require sign-in. MainActivity handles the login result.
        if (!UserHandler.isSignedIn() && activity.fields.locked) {
            main.openLogin();
        } else {
            Intent intent = new Intent(main, ActivityActivity.class);
            intent.putExtra("post_id", postID);
            main.startActivity(intent);
        }
    }

    private View.OnClickListener mDropdownClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Counts for the options only exist after a load, so the dropdown stays closed until
            // then.
            if (!mLoaded) {
                return;
            }
            // open dropdown with activity filters on already loaded activities
            mDropdownDialog.show();
        }
    };

    private DialogInterface.OnClickListener mDropdownDoneListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // change selection to the one selected by user in dropdown
            mSelectedOption = which;
            // change dialog text
            mDropdownText.setText(mOptionTexts[mSelectedOption]);
            // update layout with new selection
            applyFilters(mActivities);
            // close dropdown dialog
            dialog.dismiss();
        }
    };

    private DialogInterface.OnCancelListener mDropdownCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dropdown) {
            // keep old selection checked
            mDropdownDialog.getListView().setItemChecked(mSelectedOption, true);
        }
    };

    private View.OnClickListener mViewButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mLoaded) {
                return;
            }
            // The tag is set in initActionBarButtons to VIEW_LIST or VIEW_MAP.
            int screen = (int) view.getTag();
            openView(screen);
        }
    };
}
