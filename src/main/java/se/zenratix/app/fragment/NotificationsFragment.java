/*
 * Lists the activities the current user attends, taken from the shared activity list that
 * ApiHandler fetches and caches. onCreateView reuses ApiHandler's cached array only when restoring
 * from saved state; otherwise it registers mActivitiesUpdatedListener and starts a fetch, as
 * retry, pull-to-refresh and refresh also do. A successful fetch goes through loadingFinished,
 * which keeps the full array for click lookups and gives the list view a filtered copy, while a
 * failure shows the error view. Clicking an item opens it in ActivityActivity, or opens the login
 * screen when the activity is locked and nobody is signed in.
 */
package se.zenratix.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.model.Activity;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.UserHandler;
import se.zenratix.app.view.ActivitiesListView;

public class NotificationsFragment extends BaseFragment implements
    ActivitiesListView.OnActivitiesListActionListener {

    /**
     * The flag is stored under "show_back_button", which onCreateView reads back to choose between
     * the back arrow and the burger menu.
     */
    public static NotificationsFragment newInstance(boolean showBackButton) {
        Bundle args = new Bundle();
        args.putBoolean("show_back_button", showBackButton);
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set true once loadingFinished has shown a result, and cleared whenever a fetch starts or
     * fails.
     */
    private boolean mLoaded;
    /**
     * Full, unfiltered array from the last successful load; onActivityClick searches this array,
     * not the filtered list on screen.
     */
    private Activity[] mActivities;

    private ActivitiesListView mListView;

    /**
     * Registered with ApiHandler before each updateActivities call; onComplete reads the result
     * back from ApiHandler instead of receiving it as a parameter.
     */
    private ApiHandler.OnActivitiesUpdatedListener mActivitiesUpdatedListener =
        new ApiHandler.OnActivitiesUpdatedListener() {
            @Override
            public void onComplete() {
                Activity[] activities = ApiHandler.getActivities();

                loadingFinished(activities);
            }

            @Override
            public void onError(int statusCode) {
                // Stops both the pull-to-refresh spinner and the loader before showing the error
                // view, whose retry leads to onErrorRetryClick.
                mListView.setRefreshing(false);
                mListView.hideLoader();
                mListView.showError();

                mLoaded = false;
            }
        };

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        // Inflate Layout
        View view = inflater.inflate(
            R.layout.fragment_notifications,
            container,
            false);

        // Navigation
        setActionBarTitle(view, Utils.getStringResource(getContext(), R.string.notifications_title));
        setActionBarPadding(view);
        // Without arguments the back arrow is shown by default.
        boolean showBack = true;
        Bundle args = getArguments();
        if(args != null) {
            showBack = args.getBoolean("show_back_button", showBack);
        }

        if(showBack) {
            hideBurger(view);
            showActionBarBack(view);
            addActionBarBackClick(view);
        } else {
            hideActionBarBack(view);
            showBurger(view);
            addBurgerClick(view);
        }

        // Content
        mListView = (ActivitiesListView) view.findViewById(R.id.notifications_list_view);
        mListView.setOnActivitiesListActionListener(this);
        mListView.showLoader();
        mListView.setEmptyText(Utils.getStringResource(getContext(), R.string.notifications_empty));

        // The cache is reused only when restoring state and ApiHandler already holds data; a fresh
        // creation always fetches, even if a cached array exists.
        Activity[] activities = ApiHandler.getActivities();
        if(savedInstanceState != null && activities != null) {
            loadingFinished(activities);
        } else {
            ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
            ApiHandler.updateActivities();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels any pending activities request in ApiHandler when the fragment is destroyed.
        ApiHandler.cancelCurrentActivitiesRequest();
        super.onDestroy();
    }

    public void onErrorRetryClick() {
        mLoaded = false;

        ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
        ApiHandler.updateActivities();

        mListView.hideError();
        mListView.showLoader();
    }

    /**
     * Pull-to-refresh: clears the list and the empty text, and leaves the refresh spinner running
     * until loadingFinished or onError calls setRefreshing(false).
     */
    public void onRefresh() {
        mLoaded = false;
        mListView.setActivities(null);
        mListView.hideEmpty();

        ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
        ApiHandler.updateActivities();
    }

    @Override
    public void onActivityClick(int postId) {
        Activity activity = null;
        for(Activity a : mActivities) {
            if(a.post_id == postId) {
                activity = a;
                break;
            }
        }

        if(activity == null) {
            return;
        }

        if(getActivity() instanceof ActivityActivity) {
            ((ActivityActivity) getActivity()).openActivity(postId);
        } else {
            // Any host other than ActivityActivity is cast to MainActivity.
            MainActivity mainActivity = (MainActivity) getActivity();
            // A locked activity needs a signed-in user, so the login screen opens instead of the
            // activity.
            if(!UserHandler.isSignedIn() && activity.fields.locked) {
                mainActivity.openLogin();
            } else {
                Intent intent = new Intent(mainActivity, ActivityActivity.class);
                intent.putExtra("post_id", postId);

                mainActivity.startActivity(intent);
            }
        }
    }

    /**
     * Unlike onRefresh, cancels the pending request first, resets every list view state and shows
     * the loader instead of the refresh spinner before fetching again.
     */
    public void refresh() {
        ApiHandler.cancelCurrentActivitiesRequest();

        mLoaded = false;
        mListView.setActivities(null);
        mListView.hideEmpty();
        mListView.hideError();
        mListView.setRefreshing(false);
        mListView.showLoader();

        ApiHandler.addOnActivitiesUpdatedListener(mActivitiesUpdatedListener);
        ApiHandler.updateActivities();
    }

    /**
     * Order matters: the full array is stored before filtering so clicks can find any activity,
     * and loading state is cleared before the filtered result is shown.
     */
    private void loadingFinished(Activity[] activities) {
        mActivities = activities;
        mListView.setRefreshing(false);
        mListView.hideLoader();
        mListView.hideError();

        applyFilters(activities);
        mLoaded = true;
    }

    /**
     * Keeps each activity whose attendees contain the current user's id, parsed from the string
     * user_id; for example, with user_id "42", attendees {7, 42} is kept and {7} is dropped.
     */
    private void applyFilters(Activity[] activities) {
        int userId = Integer.valueOf(UserHandler.getUser().user_id);
        List<Activity> filteredActivities = new ArrayList<>();
        for(Activity activity : activities) {
            for(int id : activity.attendees) {
                if(id == userId) {
                    filteredActivities.add(activity);
                }
            }
        }

        Activity[] filtered = filteredActivities.toArray(new Activity[filteredActivities.size()]);
        // An empty result shows the empty text instead of passing an empty array to the list view.
        if(filtered.length == 0) {
            mListView.showEmpty();
        } else {
            mListView.setActivities(filtered);
        }
    }
}
