/*
 * Shows one activity record, looked up by the post id in the arguments, and lets the user text its
 * author or sign up and withdraw. The text fields are filled once, on the first global layout of
 * the window's decor view, and that listener is then removed. Sign-up and withdrawal show a
 * blocking dialog and call ApiHandler. On success the activity's attendees array is changed in
 * place and the button label is refreshed from it. Scrolling moves the top image through
 * ObservableScrollView callbacks.
 */
package se.zenratix.app.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.model.Activity;
import se.zenratix.app.model.Image;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.HttpManager;
import se.zenratix.app.utils.UserHandler;
import se.zenratix.app.view.ObservableScrollView;

public class ActivityFragment extends BaseFragment implements View.OnClickListener, ObservableScrollView.OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener {
    private TextView mLocation, mDate, mTime, mAttendees, mDescription;
    private Button mContactButton;
    private Button mSignupButton;
    private NetworkImageView mTopImage;
    /**
     * Shared by onClick, isAttending, setAttendButtonText and updateContent. The attend callbacks
     * replace its attendees array, so the local copy follows the server result without a reload.
     */
    private Activity mActivity;
    private View mDecorView;
    /**
     * Created non-cancelable and indeterminate, so the user cannot act again while a request runs.
     * Every callback branch of both requests dismisses it.
     */
    private ProgressDialog mDialog;
    private ObservableScrollView mScrollView;

    public ActivityFragment() {
    }

    /**
     * The post id goes into the arguments Bundle, so the id survives when the system recreates the
     * fragment through the empty constructor.
     */
    public static ActivityFragment newInstance(int postId) {
        Bundle args = new Bundle();
        args.putInt("post_id", postId);

        ActivityFragment fragment = new ActivityFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activity, container, false);

        setActionBarPadding(rootView);
        hideBurger(rootView);
        addActionBarBackClick(rootView);
        showActionBarBack(rootView);

        String loadingMessage = Utils.getStringResource(getContext(), R.string.activity_attend_loading);
        mDialog = new ProgressDialog(getContext());
        mDialog.setCancelable(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(loadingMessage);

        mTopImage = (NetworkImageView) rootView.findViewById(R.id.activity_top_image);
        mLocation = (TextView) rootView.findViewById(R.id.activity_list_item_location);
        mDate = (TextView) rootView.findViewById(R.id.activity_list_item_date);
        mTime = (TextView) rootView.findViewById(R.id.activity_list_item_time);
        mAttendees = (TextView) rootView.findViewById(R.id.activity_list_item_attending);
        mDescription = (TextView) rootView.findViewById(R.id.activity_description);

        mContactButton = (Button) rootView.findViewById(R.id.activity_contact);
        mContactButton.setOnClickListener(this);
        mContactButton.setTag("contact");

        mSignupButton = (Button) rootView.findViewById(R.id.activity_signup);
        mSignupButton.setOnClickListener(this);
        mSignupButton.setTag("signup");

        mScrollView = (ObservableScrollView) rootView.findViewById(R.id.activity_scrollview);
        mScrollView.setOnScrollListener(this);


        // Read from ApiHandler's existing data rather than fetched here. The contact branch of
        // onClick checks this for null, but the other users of mActivity do not.
        mActivity = ApiHandler.getActivity(getArguments().getInt("post_id"));

        // Sets the label before the first layout, so the button already reads attend or unattend
        // when the fragment appears.
        setAttendButtonText();

        // This will be called when the view has been fully laid out. That means
        // all margins and sizes are in place and we can use the layout variables.
        mDecorView = getActivity().getWindow().getDecorView();
        // onGlobalLayout removes this listener after its first call, so updateContent runs once
        // for each view creation.
        mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Also removed here, because the first layout may never happen before the view is
        // destroyed. Without this, a later layout pass could call updateContent against views that
        // no longer exist.
        removeDecorViewLayoutListener();
    }

    @Override
    public void onClick(View v) {
        // The tags are the strings set on the two buttons in onCreateView. Any other view
        // registered with this listener needs a String tag, or the cast or equals call fails.
        String tag = (String) v.getTag();

        if (tag.equals("contact")) {
            if (mActivity == null) {
                return;
            }

            // Builds an sms: URI from the author's phone number. ACTION_VIEW on it hands the
            // number to whatever messaging app handles the scheme.
            Uri smsUri = Uri.fromParts("sms", mActivity.author.phone, null);

            startActivity(new Intent(Intent.ACTION_VIEW, smsUri));
        } else if (tag.equals("signup")) {

            // A signed-out user is sent to login instead of calling the API. This assumes the host
            // is an ActivityActivity.
            if (!UserHandler.isSignedIn()) {
                ((ActivityActivity) getActivity()).openLogin();
            } else {

                // Captured as final so both anonymous callbacks can use it when they edit the
                // local attendees list.
                final int userId = Integer.valueOf(UserHandler.getUser().user_id);

                // The button toggles. If the user is already listed, the same click withdraws
                // instead of signing up.
                if (!isAttending(mActivity)) {
                    mDialog.show();

                    ApiHandler.attendActivity(mActivity, new ApiHandler.OnAttendedListener() {
                        @Override
                        public void onComplete(boolean attending) {
                            // For attendActivity, true means success. The unattend callback below
                            // reads the same flag the other way round.
                            if (attending) {
                                // Store the attendees locally so the UI is up to date

                                int[] newAttendees = new int[mActivity.attendees.length + 1];
                                // Copies into an array one slot longer and appends the user. For
                                // example, [3, 7] with user 12 becomes [3, 7, 12].
                                System.arraycopy(mActivity.attendees, 0, newAttendees, 0, mActivity.attendees.length);
                                newAttendees[mActivity.attendees.length] = userId;

                                mActivity.attendees = newAttendees;

                                setAttendButtonText();

                                mDialog.dismiss();

                                Toast.makeText(getContext(), R.string.activity_attend_success, Toast.LENGTH_LONG).show();

                                // Only opens notifications when the host is an ActivityActivity;
                                // otherwise the success toast is the only follow-up.
                                if (getActivity() instanceof ActivityActivity) {
                                    ((ActivityActivity) getActivity()).openNotifications();
                                }
                            } else {
                                mDialog.dismiss();
                                Toast.makeText(getContext(), R.string.activity_attend_error, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(int errorCode) {
                            mDialog.dismiss();
                            Toast.makeText(getContext(), R.string.activity_attend_error, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    mDialog.show();

                    ApiHandler.unattendActivity(mActivity, new ApiHandler.OnAttendedListener() {
                        @Override
                        public void onComplete(boolean attending) {
                            // For unattendActivity, false means the user is no longer attending
                            // and counts as success.
                            if (!attending) {
                                List<Integer> attendees = new ArrayList<>();

                                // Removes every entry equal to the user, not just the first. For
                                // example, [3, 12, 7, 12] with user 12 becomes [3, 7].
                                for (int id : mActivity.attendees) {
                                    if (id != userId) {
                                        attendees.add(id);
                                    }
                                }

                                int[] newAttendees = new int[attendees.size()];

                                for (int i = 0; i < attendees.size(); i++) {
                                    newAttendees[i] = attendees.get(i);
                                }

                                mActivity.attendees = newAttendees;

                                setAttendButtonText();

                                mDialog.dismiss();

                                Toast.makeText(getContext(), R.string.activity_unattend_sucess, Toast.LENGTH_LONG).show();
                            } else {
                                mDialog.dismiss();
                                Toast.makeText(getContext(), R.string.activity_attend_error, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(int errorCode) {
                            mDialog.dismiss();
                            Toast.makeText(getContext(), R.string.activity_attend_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false when signed out. Otherwise it scans the attendees array for the signed-in
     * user's id and stops at the first match.
     */
    private boolean isAttending(Activity activity) {
        if (!UserHandler.isSignedIn()) {
            return false;
        }

        int userId = Integer.valueOf(UserHandler.getUser().user_id);
        boolean attending = false;

        for (int id : activity.attendees) {
            if (id == userId) {
                attending = true;
                break;
            }
        }

        return attending;
    }

    /**
     * The label comes straight from the local attendees array, so calling this after each change
     * keeps it in step with the data.
     */
    private void setAttendButtonText() {
        int resource = isAttending(mActivity) ? R.string.activity_unattend : R.string.activity_attend;

        mSignupButton.setText(resource);
    }

    /**
     * Runs from onGlobalLayout and uses getView() and the window size, so it needs the view to
     * exist and mActivity to be non-null.
     */
    private void updateContent() {
        setActionBarTitle(getView(), mActivity.title);

        setTopImage(mActivity.fields.image);

        // The attendee count comes from the activity's attending field and not from the length of
        // the attendees array.
        String attendeesText = String.format(Utils.getStringResource(getContext(), R.string.activities_attendees), mActivity.attending);
        String locationText = String.format(Utils.getStringResource(getContext(), R.string.activity_location), mActivity.fields.location.address, mActivity.fields.location.place);

        mLocation.setText(locationText);
        mDate.setText(Utils.dateFormatTimestamp(mActivity.fields.date));
        mAttendees.setText(attendeesText);
        mTime.setText(Utils.timeFormatTimestamp(mActivity.fields.date));
        mDescription.setText(Html.fromHtml(mActivity.fields.description));
    }

    /**
     * Stretches the image to the full window width and keeps its aspect ratio; a null image hides
     * the view. The loading drawable is used both while loading and on error.
     */
    private void setTopImage(Image image) {
        if (image != null) {
            Point windowSize = Utils.getWindowSize(getActivity());
            int imageHeight = calculateScaledImageHeight(windowSize.x, image.width, image.height);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTopImage.getLayoutParams();
            params.width = windowSize.x;
            params.height = imageHeight;

            mTopImage.setLayoutParams(params);
            mTopImage.setDefaultImageResId(R.drawable.image_loading);
            mTopImage.setErrorImageResId(R.drawable.image_loading);
            mTopImage.setImageUrl(image.url, HttpManager.getImageLoader());
        } else {
            mTopImage.setVisibility(View.GONE);
        }
    }

    /**
     * Integer proportional scaling: 1080 wide for an 800x600 source gives 1080*600/800 = 810.
     * originalWidth must be nonzero, since integer division by zero throws ArithmeticException.
     */
    private int calculateScaledImageHeight(int maxWidth, int originalWidth, int originalHeight) {
        return (maxWidth * originalHeight) / originalWidth;
    }

    @Override
    public void onScroll(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {

        float scaleFactor = 0.4f;

        // Parallax: the image's own scroll moves by 40% of the vertical scroll, in the opposite
        // sign. For example, t = 100 gives setScrollY(-40).
        int position = -Math.round(t * scaleFactor);

        mTopImage.setScrollY(position);
    }

    @Override
    public void onGlobalLayout() {
        updateContent();

        removeDecorViewLayoutListener();
    }

    /**
     * removeOnGlobalLayoutListener exists from Jelly Bean on; older platforms only have
     * removeGlobalOnLayoutListener, which does the same job.
     */
    private void removeDecorViewLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            mDecorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
