/*
 * Shows an error message with one button in a FrameLayout and reports button taps through
 * OnButtonClickListener. The message and button text can be given as strings or resource ids; each
 * is stored in a field and, once the views exist, pushed to them.
 */
package se.zenratix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.zenratix.app.R;

public class ErrorView extends FrameLayout implements View.OnClickListener {

    private TextView mErrorText;
    private Button mErrorButton;

    /**
     * Both are still null when init runs inside the constructor, so the views start without text
     * until a setter is called.
     */
    private String mText;
    private String mButtonText;

    public interface OnButtonClickListener {
        public void onClick();
    }

    private OnButtonClickListener mListener;

    public ErrorView(Context context) {
        super(context);
        init();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.error_view, this);

        mErrorText = (TextView) findViewById(R.id.error_text);
        mErrorText.setText(mText);

        mErrorButton = (Button) findViewById(R.id.error_btn);
        mErrorButton.setOnClickListener(this);
        mErrorButton.setText(mButtonText);
    }

    /**
     * Resolves the resource id to a string and hands it to the string overload.
     */
    public void setErrorText(int textResId) {
        setErrorText(getResources().getString(textResId));
    }

    public void setErrorText(String text) {
        mText = text;

        // Guards against a call made before init has found the views.
        if (mErrorText != null) {
            mErrorText.setText(mText);
        }
    }

    public void setButtonText(int textResId) {
        setButtonText(getResources().getString(textResId));
    }

    public void setButtonText(String text) {
        mButtonText = text;

        if (mErrorButton != null) {
            mErrorButton.setText(mButtonText);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while no listener is set.
        if (mListener != null) {
            mListener.onClick();
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }
}
