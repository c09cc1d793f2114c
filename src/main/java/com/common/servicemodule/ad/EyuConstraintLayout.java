/*
 * Tracks each touch gesture from its down event and, once the pointer has moved further vertically
 * than horizontally and beyond the system touch slop, sends the children one cancel event and
 * consumes the rest of the gesture itself. dispatchTouchEvent is the only entry point. The down
 * position and the intercepted flag are state shared across the events of one gesture and are
 * reset on every ACTION_DOWN.
 */
package com.common.servicemodule.ad;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class EyuConstraintLayout extends ConstraintLayout {
    private final static String TAG = "EyuConstraintLayout";

    private float mDownX, mDownY;

    /**
     * Scaled to the device in init, so each constructor calls init before any touch arrives.
     */
    private int mTouchSlop;
    /**
     * Once true, stays true until the next ACTION_DOWN, so the swallowing lasts for the rest of
     * the gesture.
     */
    private boolean isIntercepted;

    public EyuConstraintLayout(Context context) {
        super(context);
        init(context);
    }

    public EyuConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EyuConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isIntercepted = false;
                break;
            default:
                // Swallow the gesture once it turns into a mostly vertical drag beyond the touch slop
                if (!isIntercepted) {
                    float diff_y = Math.abs(ev.getY() - mDownY);
                    float diff_x = Math.abs(ev.getX() - mDownX);
                    // Example: with a slop of 24, a move of 5 px sideways and 30 px down
                    // intercepts, while 30 px sideways and 30 px down does not, because the
                    // vertical distance must be strictly larger.
                    isIntercepted = diff_y > diff_x && diff_y > this.mTouchSlop;
                    if (isIntercepted) {
                        // Cancel the gesture in the children
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                break;
        }
        // When intercepted, true is returned without dispatching, so the children see nothing more
        // of this gesture, including the final up.
        return isIntercepted || super.dispatchTouchEvent(ev);
    }
}
