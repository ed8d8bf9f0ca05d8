/*
 * Builds a content page from a Page model by inflating one view per body item into a vertical
 * LinearLayout. The screen name chosen at creation gives the default title and the page to load.
 * The back or burger button depends on an argument. The "recipe" screen refreshes pages over the
 * network with a loader and a retry view; any other screen renders from ApiHandler's current pages
 * at once. mDidLoadContent stops later resumes from appending the same items again.
 */
package se.zenratix.app.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import se.zenratix.app.R;
import se.zenratix.app.Utils;
import se.zenratix.app.model.Image;
import se.zenratix.app.model.Page;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.utils.HttpManager;
import se.zenratix.app.view.ErrorView;
import se.zenratix.app.view.LoaderView;

public class DynamicPageFragment extends BaseFragment {
    private LinearLayout mBodyLayout;
    private LoaderView mLoaderView;
    private ErrorView mErrorView;
    private LayoutInflater mInflater;
    private String mScreenName;
    /**
     * Set only once content has been built. onPause cancels the pages request, so a request cut
     * off before completion leaves this false and the next onResume asks again.
     */
    private boolean mDidLoadContent;
    private View mView;

    public DynamicPageFragment() {
    }

    public static DynamicPageFragment newInstance(boolean showBackButton, String screenName) {
        Bundle args = new Bundle();
        args.putBoolean("show_back_button", showBackButton);
        args.putString("screen", screenName);

        DynamicPageFragment fragment = new DynamicPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dynamic_page, container, false);

        Bundle args = getArguments();
        mScreenName = args.getString("screen");

        mInflater = inflater;
        mBodyLayout = (LinearLayout) rootView.findViewById(R.id.body_items);
        mLoaderView = (LoaderView) rootView.findViewById(R.id.page_loader);
        mErrorView = (ErrorView) rootView.findViewById(R.id.error_view);
        mErrorView.setVisibility(View.GONE);
        mErrorView.setErrorText(R.string.recipe_error);
        mErrorView.setButtonText(R.string.recipe_error_retry);
        mErrorView.setOnButtonClickListener(mRetryClickListener);

        mView = rootView;

        // Looks up a string resource whose name is the screen name plus "_title", so each screen
        // needs a matching resource.
        String title = Utils.getStringResourceByStringId(getContext(), mScreenName + "_title");

        setActionBarTitle(rootView, title);
        setActionBarPadding(rootView);

        // Defaults to false, so the burger shows unless a back button was asked for explicitly.
        if (args.getBoolean("show_back_button", false)) {
            hideBurger(rootView);
            showActionBarBack(rootView);

            addActionBarBackClick(rootView);
        } else {
            hideActionBarBack(rootView);
            showBurger(rootView);

            addBurgerClick(rootView);
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mDidLoadContent) {
            // Only "recipe" waits for updatePages; the loader stays visible until the listener
            // reports completion or an error.
            if (mScreenName.equals("recipe")) {
                ApiHandler.addOnPagesUpdatedListener(mPagesUpdatedListener);
                ApiHandler.updatePages();
            } else {
                // Set before building, because updateContent only appends views and a second run
                // would duplicate them.
                mDidLoadContent = true;
                mLoaderView.setVisibility(View.GONE);

                updateContent(ApiHandler.getPage(mScreenName));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels any pages request still running, so its result is not applied while the fragment
        // is paused.
        ApiHandler.cancelCurrentPagesRequest();
    }

    public String getScreenName() {
        return mScreenName;
    }

    private void updateContent(Page page) {
        // A non-empty bar_title overrides the title taken from resources in onCreateView.
        if (page.bar_title != null && !page.bar_title.isEmpty()) {
            setActionBarTitle(mView, page.bar_title);
        }

        if (page.title != null && !page.title.isEmpty()) {
            addBodyTitle(page.title);
        }

        setTopImage(page.top_image);

        // Items are appended in server order after whatever mBodyLayout already holds, such as the
        // top image and title. Unknown type strings are skipped silently.
        for (Page.Body item : page.body) {

            switch (item.type) {
                case "text":
                    addBodyText(item.text);
                    break;
                case "subtitle":
                    addBodySubtitle(item.subtitle);
                    break;
                case "list":
                    addBodyList(item.list_style, item.list_values);
                    break;
                case "button":
                    addBodyButton(item.button_title, item.button_url);
                    break;
                case "image":
                    addBodyImage(item.image);
                    break;
                default:
                    break;
            }
        }
    }

    // All body items

    private void addBodyTitle(String text) {
        TextView title = (TextView) inflateBodyLayout(R.layout.page_body_title);

        title.setText(text);

        mBodyLayout.addView(title);
    }

    private void addBodySubtitle(String text) {
        TextView subtitle = (TextView) inflateBodyLayout(R.layout.page_body_subtitle);

        subtitle.setText(text);

        mBodyLayout.addView(subtitle);
    }

    private void addBodyText(String text) {
        TextView textView = (TextView) inflateBodyLayout(R.layout.page_body_text);

        textView.setText(Html.fromHtml(text));
        textView.setLinksClickable(true);
        textView.setMovementMethod(new LinkMovementMethod());

        mBodyLayout.addView(textView);
    }

    /**
     * The top image view sits inside mBodyLayout. Without an image, the body gets top padding so
     * the text does not start at the edge. With one, the top padding is zero so the image sits
     * flush. Bottom padding is applied in both cases.
     */
    private void setTopImage(Image image) {
        NetworkImageView topImage = (NetworkImageView) mBodyLayout.findViewById(R.id.top_image);
        int paddingBottom = (int) getResources().getDimension(R.dimen.page_body_padding_bottom);

        if (image == null) {
            topImage.setVisibility(View.GONE);

            int paddingTop = (int) getResources().getDimension(R.dimen.page_body_padding_top);

            mBodyLayout.setPadding(0, paddingTop, 0, paddingBottom);
        } else {
            Point windowSize = Utils.getWindowSize(getActivity());
            int imageHeight = calculateScaledImageHeight(windowSize.x, image.width, image.height);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topImage.getLayoutParams();
            params.width = windowSize.x;
            params.height = imageHeight;

            topImage.setLayoutParams(params);
            topImage.setVisibility(View.VISIBLE);
            topImage.setDefaultImageResId(R.drawable.image_loading);
            topImage.setErrorImageResId(R.drawable.image_loading);
            topImage.setImageUrl(image.url, HttpManager.getImageLoader());

            mBodyLayout.setPadding(0, 0, 0, paddingBottom);
        }
    }

    /**
     * "checkbox" and "dot" pick an icon, and any other style hides it. style must be non-null,
     * since equals is called on it. An empty items array adds nothing.
     */
    private void addBodyList(String style, String[] items) {
        Drawable listStyle = null;

        if (style.equals("checkbox")) {
            listStyle = getDrawable(R.drawable.list_icon_checkbox);
        } else if (style.equals("dot")) {
            listStyle = getDrawable(R.drawable.list_icon_dot);
        }

        if (listStyle != null) {
            // The same Drawable instance, bounded to a 13dp square, is shared by every row of this
            // list.
            int size = (int) Utils.convertDpToPx(getResources(), 13);
            listStyle.setBounds(0, 0, size, size);
        }

        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            // The item layout must have the icon ImageView as child 0 and the TextView as child 1.
            LinearLayout listItem = (LinearLayout) inflateBodyLayout(R.layout.page_body_list_item);
            ((TextView) listItem.getChildAt(1)).setText(item);

            if (listStyle != null) {
                ((ImageView) listItem.getChildAt(0)).setImageDrawable(listStyle);
                listItem.getChildAt(0).setVisibility(View.VISIBLE);
            } else {
                listItem.getChildAt(0).setVisibility(View.GONE);
            }

            // Only the last row gets the extra bottom margin, which separates the whole list from
            // the next body item.
            if (i == items.length - 1) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listItem.getLayoutParams();
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.page_body_list_bottom);
            }

            mBodyLayout.addView(listItem);
        }
    }

    private void addBodyButton(String title, String url) {
        TextView button = (TextView) inflateBodyLayout(R.layout.page_body_button);

        button.setText(title);
        // The target URL is kept in the view's tag, where mButtonOnClickListener reads it back.
        button.setTag(url);
        button.setOnClickListener(mButtonOnClickListener);

        mBodyLayout.addView(button);
    }

    private void addBodyImage(Image image) {
        Point windowSize = Utils.getWindowSize(getActivity());
        int horizontalMargin = (int) getResources().getDimension(R.dimen.page_body_general_horiz_margin);
        int verticalMargin = (int) getResources().getDimension(R.dimen.page_body_image_vert_margin);

        // The image box is the window width minus both side margins. For example, 1080 - 2*16 =
        // 1048 pixels wide, with the height scaled from the source ratio.
        int maxWidth = windowSize.x - (horizontalMargin * 2);
        int imageHeight = calculateScaledImageHeight(maxWidth, image.width, image.height);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxWidth, imageHeight);
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        NetworkImageView imageView = new NetworkImageView(getContext());

        // CENTER_CROP fills the computed box, trimming the image if its real ratio differs from
        // the reported size.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(params);
        imageView.setDefaultImageResId(R.drawable.image_loading);
        imageView.setErrorImageResId(R.drawable.image_loading);
        imageView.setImageUrl(image.url, HttpManager.getImageLoader());

        mBodyLayout.addView(imageView);
    }

    /**
     * Passing the parent without attaching gives the root view LinearLayout.LayoutParams, which
     * the list code casts. The caller then adds the view itself.
     */
    private View inflateBodyLayout(int resource) {
        return mInflater.inflate(resource, mBodyLayout, false);
    }

    private Drawable getDrawable(int resource) {
        return getResources().getDrawable(resource);
    }

    /**
     * Same integer scaling as in ActivityFragment: height = maxWidth * originalHeight /
     * originalWidth, so originalWidth must be nonzero.
     */
    private int calculateScaledImageHeight(int maxWidth, int originalWidth, int originalHeight) {
        return (maxWidth * originalHeight) / originalWidth;
    }

    // All listeners

    private ApiHandler.OnPagesUpdatedListener mPagesUpdatedListener = new ApiHandler.OnPagesUpdatedListener() {
        @Override
        public void onComplete() {
            // Set before building, so a resume during or after this callback does not load the
            // page a second time.
            mDidLoadContent = true;

            Page page = ApiHandler.getPage(mScreenName);

            updateContent(page);

            mLoaderView.setVisibility(View.GONE);
        }

        @Override
        public void onError(int code) {
            // Leaves mDidLoadContent false and shows the error view, whose retry button starts the
            // request again.
            mLoaderView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
        }
    };

    private ErrorView.OnButtonClickListener mRetryClickListener = new ErrorView.OnButtonClickListener() {
        @Override
        public void onClick() {
            // Restores the loading state and registers the listener again before the new request.
            mLoaderView.setVisibility(View.VISIBLE);
            mErrorView.setVisibility(View.GONE);

            ApiHandler.addOnPagesUpdatedListener(mPagesUpdatedListener);
            ApiHandler.updatePages();
        }
    };

    private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();

            if (!tag.startsWith("https://") && !tag.startsWith("http://")) {
                tag = "http://" + tag;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(tag));

            startActivity(intent);
        }
    };
}
