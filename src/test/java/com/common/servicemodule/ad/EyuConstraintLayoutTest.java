/*
 * Checks which touch events an EyuConstraintLayout lets through to a child that accepts all of
 * them. Taps and drags that move mostly sideways arrive whole, while a drag that goes more than
 * the touch slop downward without such sideways movement is cut off with ACTION_CANCEL.
 */
package com.common.servicemodule.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyuConstraintLayoutTest {

    @Test
    public void tapsAndHorizontalDragsReachTheChildButAVerticalDragPastTheSlopIsSwallowed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EyuConstraintLayout layout = new EyuConstraintLayout(activity, Robolectric.buildAttributeSet().build());
        final StringBuilder received = new StringBuilder();
        View child = new View(activity);
        child.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                received.append(event.getAction());
                return true;
            }
        });
        layout.addView(child, new ConstraintLayout.LayoutParams(400, 400));
        // Zero specs mean UNSPECIFIED; the layout call then fixes the 400 by 400 bounds, so every
        // event near (100, 100) lands on the child.
        layout.measure(0, 0);
        layout.layout(0, 0, 400, 400);
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        int down = MotionEvent.ACTION_DOWN, up = MotionEvent.ACTION_UP, move = MotionEvent.ACTION_MOVE;
        int cancel = MotionEvent.ACTION_CANCEL;

        // Rows are {action, x, y} and make four gestures, each starting with a down at (100, 100).
        int[][] events = {
                {down, 100, 100}, {move, 101, 101 + slop}, {up, 101, 101 + slop},
                {down, 100, 100}, {up, 100, 100},
                {down, 100, 100}, {move, 100 + 3 * slop, 101 + slop}, {up, 100 + 3 * slop, 101 + slop},
                {down, 100, 100}, {move, 101, 100 + slop}, {move, 101, 101 + slop}};
        for (int[] event : events) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, event[0], event[1], event[2], 0));
        }
        // Actions are appended as their numbers. In the first gesture, the move to 1 + slop down
        // brings the cancel at once. In the third, the same drop passes because x moved 3 * slop.
        // In the last, the move to exactly slop still arrives and the next one brings the cancel.
        assertEquals("" + down + cancel + down + up + down + move + up + down + move + cancel, received.toString());
    }
}
