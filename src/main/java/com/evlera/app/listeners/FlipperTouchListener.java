/*
 * Turns horizontal finger movement on a view into page flips of a CustomAdapterViewFlipper by
 * comparing each event's raw X with the previous one. A flip sets isSwiped and schedules a Task
 * that runs 500 ms later on the Timer's thread, clears isSwiped and resets mPreviousX, so at most
 * one flip happens per half second.
 */
package com.evlera.app.listeners;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.evlera.app.R;
import com.evlera.app.fragments.CustomAdapterViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

public class FlipperTouchListener implements View.OnTouchListener {
  private CustomAdapterViewFlipper viewFlipper;
  private Activity activity;
  private float mPreviousX = 0F;
  private Timer mTimer;

  private volatile boolean isSwiped = false;

  float sensitivity = 30F;

  public FlipperTouchListener (CustomAdapterViewFlipper viewFlipper, Activity activity) {
    this.viewFlipper = viewFlipper;
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    // Keeps the parent from taking over the gesture.
    v.getParent().requestDisallowInterceptTouchEvent(true);

    float x = event.getRawX();
    // For example, a previous X of 200 and a current X of 240 give dx 40, which is above 30, so
    // the previous page is shown.
    float dx = x - mPreviousX;

    // a finger put down starts a new gesture, with no previous position
    if ((isSwiped == false) && (mPreviousX != 0) && (event.getActionMasked() != MotionEvent.ACTION_DOWN)) {
      if (dx > sensitivity) {
        mTimer = new Timer();
        viewFlipper.setInAnimation(activity, R.anim.flipin_left);
        viewFlipper.setOutAnimation(activity, R.anim.flipout_right);
        viewFlipper.showPrevious();
        isSwiped = true;
        mTimer.schedule(new Task(), 500);
      } else if (dx < -sensitivity) {
        // ignore jumps of 100 or more
        if (Math.abs(dx) < 100F ) {
          mTimer = new Timer();
          viewFlipper.setInAnimation(activity, R.anim.flipin_right);
          viewFlipper.setOutAnimation(activity, R.anim.flipout_left);
          viewFlipper.showNext();
          isSwiped = true;
          mTimer.schedule(new Task(), 500);
        }
      }
    }
    mPreviousX = x;
    // Consuming every event keeps the later move events of the gesture coming to this listener.
    return true;
  }

  class Task extends TimerTask {
    @Override public void run() {
      isSwiped = false;
      mTimer.cancel();
      mTimer = null;
      // Zero makes the next event only record its position.
      mPreviousX = 0F;
    }
  }
}
