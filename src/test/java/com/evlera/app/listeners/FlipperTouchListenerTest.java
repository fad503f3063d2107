/*
 * Feeds hand-made touch events to FlipperTouchListener on a CustomAdapterViewFlipper of three
 * items and checks which child ends up shown.
 */
package com.evlera.app.listeners;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.evlera.app.fragments.CustomAdapterViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlipperTouchListenerTest {
    @Test
    public void shortSwipeLeftFlipsNextSwipeRightPreviousAndLongJumpNothing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomAdapterViewFlipper flipper = new CustomAdapterViewFlipper(activity);
        flipper.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        activity.setContentView(flipper);

        // A 50-pixel swipe left shows the next child and the same swipe right the previous one,
        // while a 150-pixel move left flips nothing.
        swipe(flipper, activity, 200F, 150F);
        assertEquals(1, flipper.getDisplayedChild());

        swipe(flipper, activity, 150F, 200F);
        assertEquals(0, flipper.getDisplayedChild());

        swipe(flipper, activity, 300F, 150F);
        assertEquals(0, flipper.getDisplayedChild());

        // a slow drag lifted at 180, then a tap far to its right: neither flips
        flipper.setDisplayedChild(1);
        FlipperTouchListener listener = new FlipperTouchListener(flipper, activity);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        float[] xs = {200F, 190F, 180F, 400F, 400F};
        for (int i = 0; i < actions.length; i++) {
            // Events come 10 ms apart; the test expects neither the drag's 10-pixel steps nor the
            // tap, 200 pixels right of where the drag began, to flip.
            listener.onTouch(flipper, MotionEvent.obtain(0, i * 10, actions[i], xs[i], 10F, 0));
        }
        assertEquals(1, flipper.getDisplayedChild());
    }

    private static void swipe(CustomAdapterViewFlipper flipper, Activity activity, float fromX, float toX) {
        // A new listener for each swipe carries no touch over from an earlier one. Only DOWN and
        // MOVE are sent, so the flip must already happen on the move.
        FlipperTouchListener listener = new FlipperTouchListener(flipper, activity);
        listener.onTouch(flipper, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10F, 0));
        listener.onTouch(flipper, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10F, 0));
    }
}
