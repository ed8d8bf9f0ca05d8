/*
 * Shows a swipe-to-refresh list of activities in a FrameLayout, with overlay views for loading,
 * error and empty states on top of the list. init inflates the layout, wires the refresh gesture
 * and the RecyclerView with its adapter, and hides all three overlays. The owner then switches the
 * overlays with the show and hide methods and pushes data through setActivities. Pull-to-refresh,
 * row taps and error retries all go out through the single listener. The refresh gesture is
 * disabled while a refresh runs and comes back only when the owner calls setRefreshing(false).
 */
package se.zenratix.app.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.zenratix.app.R;
import se.zenratix.app.model.Activity;

public class ActivitiesListView extends FrameLayout {

    /**
     * Callbacks to the owner; onActivityClick receives the post_id of the tapped row's activity.
     */
    public interface OnActivitiesListActionListener {
        public void onRefresh();
        public void onActivityClick(int postId);
        public void onErrorRetryClick();
    }

    private OnActivitiesListActionListener mListener;

    private ErrorView mErrorView;
    private LoaderView mLoaderView;
    private TextView mEmptyText;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private ActivitiesAdapter mAdapter;

    /**
     * Forwards the error view's button to the list listener; with no listener set the tap is
     * dropped.
     */
    private ErrorView.OnButtonClickListener mRetryClickListener = new ErrorView.OnButtonClickListener() {
        @Override
        public void onClick() {
            if (mListener != null) {
                mListener.onErrorRetryClick();
            }
        }
    };

    public ActivitiesListView(Context context) {
        super(context);
        init();
    }

    public ActivitiesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActivitiesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors; every overlay starts GONE, so only the list shows until
     * the owner asks for another state.
     */
    private void init() {
        inflate(getContext(), R.layout.activities_list, this);

        setBackgroundResource(R.color.lightGray);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activities_list_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disabling the layout blocks a second pull until the owner calls
                // setRefreshing(false); this call has no null check, so a listener has to be set
                // before the user can pull.
                mRefreshLayout.setEnabled(false);
                mListener.onRefresh();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.activities_list_recycler);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ActivitiesAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mLoaderView = (LoaderView) findViewById(R.id.list_loader);
        mLoaderView.setVisibility(View.GONE);

        mErrorView = (ErrorView) findViewById(R.id.list_error);
        mErrorView.setOnButtonClickListener(mRetryClickListener);
        mErrorView.setErrorText(R.string.activities_error);
        mErrorView.setButtonText(R.string.activities_error_retry);
        mErrorView.setVisibility(View.GONE);

        mEmptyText = (TextView) findViewById(R.id.empty_text);
        mEmptyText.setVisibility(View.GONE);
    }

    public void showError() {
        mErrorView.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        mErrorView.setVisibility(View.GONE);
    }

    public void showLoader() {
        mLoaderView.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        mLoaderView.setVisibility(View.GONE);
    }

    public void showEmpty() {
        mEmptyText.setVisibility(View.VISIBLE);
    }

    public void hideEmpty() {
        mEmptyText.setVisibility(View.GONE);
    }

    public void setEmptyText(String text) {
        mEmptyText.setText(text);
    }

    public void setRefreshing(boolean refreshing) {
        // Enabled is the inverse of refreshing, so no new pull can start while the spinner shows,
        // and setRefreshing(false) re-enables the gesture that the refresh callback turned off.
        mRefreshLayout.setEnabled(!refreshing);
        mRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Hands the array to the adapter as is; null is accepted and shows no rows.
     */
    public void setActivities(Activity[] activities) {
        mAdapter.setDataset(activities);
    }

    public void setOnActivitiesListActionListener(OnActivitiesListActionListener listener) {
        mListener = listener;
    }

    public class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesViewHolder> {

        /**
         * Updated on each getItemCount call, so it holds the length seen at the most recent count;
         * onBindViewHolder uses it to spot the last row.
         */
        private int mItemCount;
        private Activity[] mDataset;

        public ActivitiesAdapter() {}

        /**
         * Keeps the reference and asks the RecyclerView to rebind every row.
         */
        public void setDataset(Activity[] data) {
            mDataset = data;
            notifyDataSetChanged();
        }

        @Override
        public ActivitiesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ActivityTeaserView view = new ActivityTeaserView(parent.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            return new ActivitiesViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActivitiesViewHolder holder, int position) {
            // Example: with 3 activities mItemCount is 3, so only position 2 counts as the last
            // item and gets no divider.
            boolean isLastItem = (position == mItemCount - 1);
            Activity activity = mDataset[position];
            holder.bindItem(activity, isLastItem);
        }

        @Override
        public int getItemCount() {
            // A null dataset counts as zero rows instead of failing.
            mItemCount = mDataset == null ? 0 : mDataset.length;
            return mItemCount;
        }
    }

    public class ActivitiesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ActivityTeaserView mTeaserView;
        /**
         * Replaced on every bind, so a recycled holder reports the activity it currently shows,
         * not the one it was created for.
         */
        private Activity mCurrentActivity;

        public ActivitiesViewHolder(ActivityTeaserView teaserView) {
            super(teaserView);
            mTeaserView = teaserView;
            // The click listener is registered once, when the holder is created, and reused
            // through every rebind.
            mTeaserView.setOnClickListener(this);
        }

        public void bindItem(Activity activity, boolean isLastItem) {
            mCurrentActivity = activity;
            // Hides the divider under the last row only, so the list does not end with a
            // separator.
            int dividerVisibility = isLastItem ? View.GONE : View.VISIBLE;
            mTeaserView.setActivity(activity);
            mTeaserView.setDividerVisibility(dividerVisibility);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onActivityClick(mCurrentActivity.post_id);
            }
        }
    }
}
