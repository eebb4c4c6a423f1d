package com.welbelia.sunfacts;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Auto-repeat for a button held down: the click listener runs once on touch down, again after the
 * initial interval and then after every normal interval until the finger is lifted. The touch is
 * consumed, so the view's own click handling does not run as well; a click that does not come from
 * touch still goes through the view's normal path.
 */
public class RepeatListener implements View.OnTouchListener {

    private final Handler mHandler = new Handler();
    private final int mInitialInterval;
    private final int mNormalInterval;
    private final View.OnClickListener mClickListener;
    private View mTouchedView;

    private final Runnable mRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTouchedView != null) {
                mHandler.postDelayed(this, mNormalInterval);
                mClickListener.onClick(mTouchedView);
            }
        }
    };

    /**
     * @param initialInterval milliseconds from touch down to the first repeat
     * @param normalInterval milliseconds between the following repeats
     * @param clickListener runs on touch down and on every repeat
     */
    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        mInitialInterval = initialInterval;
        mNormalInterval = normalInterval;
        mClickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacks(mRepeatRunnable);
                mHandler.postDelayed(mRepeatRunnable, mInitialInterval);
                mTouchedView = view;
                view.setPressed(true);
                mClickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mRepeatRunnable);
                if (mTouchedView != null) {
                    mTouchedView.setPressed(false);
                }
                mTouchedView = null;
                return true;
        }
        return false;
    }
}
