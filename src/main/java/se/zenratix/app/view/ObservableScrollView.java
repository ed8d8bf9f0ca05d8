/*
 * Passes each scroll position change of a ScrollView to a single listener, after the superclass
 * has handled it. Setting a listener replaces the previous one, and with none set changes are not
 * passed on.
 */
package se.zenratix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to one listener.
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * l and t are the new horizontal and vertical scroll offsets; oldl and oldt are the
         * previous ones.
         */
        public void onScroll(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener mListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mListener != null) {
            mListener.onScroll(this, l, t, oldl, oldt);
        }
    }
}
