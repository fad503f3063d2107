/*
 * Makes the flipper as tall as its first child. Before the normal measure pass it measures child
 * zero with no height limit, then hands that child's height to the parent class as an exact
 * height.
 */
package com.evlera.app.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterViewFlipper;

public class CustomAdapterViewFlipper extends AdapterViewFlipper
{
    private final int POSITION = 0;

    public CustomAdapterViewFlipper(Context context)
    {
        super(context);
    }

    public CustomAdapterViewFlipper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int mode = MeasureSpec.UNSPECIFIED;
        try {
            View callingChild = this.getChildAt(POSITION);

            if (callingChild != null) {
                // A zero-size UNSPECIFIED spec lets the child report its natural height. If no
                // child exists, or an exception is printed, the incoming height spec passes
                // through unchanged.
                callingChild.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, mode));
                int h = callingChild.getMeasuredHeight();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
