/*
 * Shows result entries from the hosting activity's data in a flipper that the user steps through.
 * onViewCreated looks up the flipper and the two buttons. onActivityCreated then reads the JSON
 * array under "total" from the activity, which must be a ResultsActivity, and copies each entry
 * into a list. It binds that list through an adapter and attaches click and touch listeners to
 * move between entries.
 */
package com.evlera.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evlera.app.R;
import com.evlera.app.ResultsActivity;
import com.evlera.app.adapters.ResultsFlipperAdapter;
import com.evlera.app.listeners.FlipperTouchListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlipperFragment extends Fragment {
  CustomAdapterViewFlipper resultsFlipper;
  ImageButton backButton, nextButton;
  /**
   * Holds the "total" entries in array order and backs the adapter built in onActivityCreated.
   */
  private ArrayList<JSONObject> totalList = new ArrayList<>();

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.flipper_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The cast needs the layout's resultsFlipper view to be a CustomAdapterViewFlipper;
    // onActivityCreated relies on these fields being set here first.
    resultsFlipper = (CustomAdapterViewFlipper) view.findViewById(R.id.resultsFlipper);
    backButton = (ImageButton) view.findViewById(R.id.backButton);
    nextButton = (ImageButton) view.findViewById(R.id.nextButton);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final Activity activity = getActivity();
    ResultsActivity mActivity = (ResultsActivity)activity;
    JSONObject data = mActivity.getData();

    // If "total" is missing or an entry is not an object, the exception is printed and no adapter
    // is set. Earlier entries stay in the list, and the buttons still get listeners below.
    try {
      JSONArray totalArray = data.getJSONArray("total");

      for (int i = 0; i < totalArray.length(); i++) {
        totalList.add(totalArray.getJSONObject(i));
      }

      final ResultsFlipperAdapter resultsAdapter = new ResultsFlipperAdapter(getActivity(),
        R.layout.results_footer, totalList);

      resultsFlipper.setAdapter(resultsAdapter);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Each press sets its animation pair before flipping, because next and back share one flipper
    // and use mirrored directions.
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        resultsFlipper.setInAnimation(activity, R.anim.flipin_left);
        resultsFlipper.setOutAnimation(activity, R.anim.flipout_right);
        resultsFlipper.showNext();
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        resultsFlipper.setInAnimation(activity, R.anim.flipin_right);
        resultsFlipper.setOutAnimation(activity, R.anim.flipout_left);
        resultsFlipper.showPrevious();
      }
    });

    // Swipe handling is passed to FlipperTouchListener, which receives the same flipper and
    // activity.
    resultsFlipper.setOnTouchListener(new FlipperTouchListener(resultsFlipper, activity));
  }
}
