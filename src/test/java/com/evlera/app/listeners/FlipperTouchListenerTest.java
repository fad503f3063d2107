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

        swipe(flipper, activity, 200F, 150F);
        assertEquals(1, flipper.getDisplayedChild());

        swipe(flipper, activity, 150F, 200F);
        assertEquals(0, flipper.getDisplayedChild());

        swipe(flipper, activity, 300F, 150F);
        assertEquals(0, flipper.getDisplayedChild());
    }

    private static void swipe(CustomAdapterViewFlipper flipper, Activity activity, float fromX, float toX) {
        FlipperTouchListener listener = new FlipperTouchListener(flipper, activity);
        listener.onTouch(flipper, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10F, 0));
        listener.onTouch(flipper, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10F, 0));
    }
}
