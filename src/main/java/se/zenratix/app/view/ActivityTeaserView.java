/*
 * Renders one activity as a card in a FrameLayout, used both as a list row and as the map's info
 * card. setActivity fills the image, texts and attendee count, then reapplies the background and
 * the locked look. Both depend on the stored activity and on whether UserHandler reports a
 * signed-in user at that moment. As a result, a change of sign-in state shows only after the next
 * setActivity or setBackgroundStyle call. setBackgroundStyle picks a plain color fill or a
 * shadowed drawable.
 */
package se.zenratix.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.model.Activity;
import se.zenratix.app.utils.HttpManager;
import se.zenratix.app.utils.UserHandler;

public class ActivityTeaserView extends FrameLayout {

    /**
     * The two background styles; setBackgroundStyle treats any other value as PLAIN.
     */
    public static final int BACKGROUND_STYLE_PLAIN = 0;
    public static final int BACKGROUND_STYLE_SHADOW = 1;

    private NetworkImageView mImage;
    private TextView mTitle;
    private TextView mTeaser;
    private TextView mLocation;
    private TextView mDate;
    private TextView mTime;
    private TextView mAttendees;
    private View mDivider;

    private ImageView mLocked;
    private Button mButton;

    private int mBackgroundStyle = BACKGROUND_STYLE_PLAIN;

    /**
     * Kept so the background and locked-state methods can recheck the locked flag; while it is
     * null the card counts as unlocked.
     */
    private Activity mActivity;

    public ActivityTeaserView(Context context) {
        super(context);
        init();
    }

    public ActivityTeaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActivityTeaserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.activity_teaser_view, this);

        mImage = (NetworkImageView) findViewById(R.id.activity_list_item_image);
        mTitle = (TextView) findViewById(R.id.activity_list_item_title);
        mTeaser = (TextView) findViewById(R.id.activity_list_item_teaser);
        mLocation = (TextView) findViewById(R.id.activity_list_item_location);
        mDate = (TextView) findViewById(R.id.activity_list_item_date);
        mAttendees = (TextView) findViewById(R.id.activity_list_item_attending);
        mTime = (TextView) findViewById(R.id.activity_list_item_time);
        mDivider = findViewById(R.id.activity_list_item_divider);
        mLocked = (ImageView) findViewById(R.id.activity_list_item_locked);
        mButton = (Button) findViewById(R.id.activity_list_item_button);

        mImage.setDefaultImageResId(R.drawable.image_loading);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;

        ImageLoader imageLoader = HttpManager.getImageLoader();

        // A null URL is also passed through, so a reused card does not keep the previous
        // activity's image.
        if (activity.fields.image != null) {
            mImage.setImageUrl(activity.fields.image.url, imageLoader);
        } else {
            mImage.setImageUrl(null, imageLoader);
        }

        // Puts the attendee count into the format string read from resources.
        String attendees = String.format(Utils.getStringResource(getContext(), R.string.activities_attendees), activity.attending);

        mTitle.setText(activity.title);
        mTeaser.setText(activity.fields.teaser);
        mLocation.setText(activity.fields.location.place);
        // The same timestamp feeds both the date and the time fields.
        mDate.setText(Utils.dateFormatTimestamp(activity.fields.date));
        mAttendees.setText(attendees);
        mTime.setText(Utils.timeFormatTimestamp(activity.fields.date));

        applyBackground();
        applyLockedState();
    }

    public void setDividerVisibility(int visibility) {
        mDivider.setVisibility(visibility);
    }

    public void setBackgroundStyle(int style) {
        mBackgroundStyle = (style == BACKGROUND_STYLE_SHADOW) ? BACKGROUND_STYLE_SHADOW : BACKGROUND_STYLE_PLAIN;
        applyBackground();
    }

    private void applyBackground() {
        // Locked means signed out and flagged; such cards use light gray instead of white.
        boolean locked = !UserHandler.isSignedIn() && mActivity != null && mActivity.fields.locked;
        int color = locked ? 0xffececec : Color.WHITE;

        if (mBackgroundStyle == BACKGROUND_STYLE_SHADOW) {
            Drawable background;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Uses the theme-aware getDrawable on API 21 and later.
                background = getResources().getDrawable(R.drawable.event_teaser_bg, getContext().getTheme());
            } else {
                background = getResources().getDrawable(R.drawable.event_teaser_bg);
            }

            if (background != null && locked) {
                // The multiply filter tints the shadow drawable gray only for locked cards.
                background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

            // setBackground exists only from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(background);
            } else {
                setBackgroundDrawable(background);
            }
        } else {
            setBackgroundColor(color);
        }
    }

    /**
     * Both branches set the button text, the button background and the lock icon, so a reused card
     * never keeps the state of its previous activity.
     */
    private void applyLockedState() {
        final boolean locked = !UserHandler.isSignedIn() && mActivity != null && mActivity.fields.locked;

        if (locked) {
            mButton.setText(R.string.activities_members_only);
            mButton.setBackgroundResource(R.drawable.button_black);
            mLocked.setImageResource(R.drawable.icon_locked);
        } else {
            mButton.setText(R.string.activities_read_more);
            mButton.setBackgroundResource(R.drawable.button_green);
            mLocked.setImageDrawable(null);
        }
    }
}
