// Stand-in for co.mobiwise.library's ProgressLayout, which no registry here serves: a bar that
// fills the part of its width that is done.
package co.mobiwise.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressLayout extends View {
    private static final int MAX_PROGRESS = 100;

    private final Paint mPaint = new Paint();
    private int mProgress;

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xff2e7d32);
    }

    public void setCurrentProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * mProgress / MAX_PROGRESS, getHeight(), mPaint);
    }
}
