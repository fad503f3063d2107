/*
 * Renders a list of JSON result objects as rows that show a title and four counts. getView either
 * inflates the given layout for a new row and stores its five text views in a holder set as the
 * view's tag, or takes that holder back from a recycled view. It then fills the fields from the
 * object at that position. Each count is read as a string, parsed as a long and shown with
 * thousands grouping.
 */
package com.evlera.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlera.app.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultsFlipperAdapter extends ArrayAdapter<JSONObject> {

    private int layout;

    public ResultsFlipperAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
        super(context, resource, objects);
        this.layout = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mainViewholder = null;

        if (convertView == null) {
            final ViewHolder viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            viewHolder.title = (TextView) convertView.findViewById(R.id.resultsItemTitle);
            viewHolder.resultsItemJobs = (TextView) convertView.findViewById(R.id.resultsItemJobs);
            viewHolder.resultsItemUsers = (TextView) convertView.findViewById(R.id.resultsItemUsers);
            viewHolder.resultsItemQuestions = (TextView) convertView.findViewById(R.id.resultsItemQuestions);
            viewHolder.resultsItemProjects = (TextView) convertView.findViewById(R.id.resultsItemProjects);
            convertView.setTag(viewHolder);
            mainViewholder = viewHolder;
        } else {
            mainViewholder = (ViewHolder) convertView.getTag();
        }

        JSONObject response = getItem(position);
        // The #,### pattern with UK symbols groups thousands with commas, so a count of "1234567"
        // is shown as 1,234,567.
        DecimalFormat formatter = new DecimalFormat("#,###");
        DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(Locale.UK);
        formatter.setDecimalFormatSymbols(dfSymbols);

        // The object needs a "value" string and a "data" object holding the four count keys. If a
        // key is missing, the JSONException is swallowed: fields set before it show the new text,
        // and later ones keep whatever the view showed before.
        try {
            mainViewholder.title.setText(response.getString("value"));
            JSONObject itemData = response.getJSONObject("data");
            mainViewholder.resultsItemJobs.setText(formatter.format(Long.parseLong(itemData.getString("odeskJobs"))));
            mainViewholder.resultsItemUsers.setText(formatter.format(Long.parseLong(itemData.getString("odeskUsers"))));
            mainViewholder.resultsItemQuestions.setText(formatter.format(Long.parseLong(itemData.getString("stackoverflow"))));
            mainViewholder.resultsItemProjects.setText(formatter.format(Long.parseLong(itemData.getString("github"))));
        } catch (JSONException e) {}

        return convertView;
    }

    public class ViewHolder {
        TextView title;
        TextView resultsItemJobs;
        TextView resultsItemUsers;
        TextView resultsItemQuestions;
        TextView resultsItemProjects;
    }
}
