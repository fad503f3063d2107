/*
 * Shows a side-by-side comparison of two entries, "winner" and "looser", read from a JSON string
 * passed in the launching intent under MainActivity.JSON_MESSAGE. onCreate sets up the toolbar and
 * looks up the ten text views. It then parses the JSON and fills four formatted counts and an
 * upper-cased name for each side, keeping the parsed object in a field that getData exposes. The
 * options menu opens FeedActivity or an about dialog.
 */
package com.evlera.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultsActivity extends AppCompatActivity {

    /**
     * Set only when the top-level string parses, so it is null before onCreate runs or if that
     * first parse throws.
     */
    private JSONObject data;

    // menu code
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    /**
     * Returns true for the two handled items so dispatch stops there; any other id goes to the
     * superclass, and its result is returned instead.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuResult = true;

        switch(item.getItemId()){
            case R.id.action_feed:
                Intent feedActivityIntent = new Intent(this, FeedActivity.class);
                startActivity(feedActivityIntent);

                break;
            case R.id.action_about_info:
                // A new untitled dialog showing the about_window layout is built on each selection
                // of this item.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.about_window);
                dialog.show();

                break;
            default:
                menuResult = super.onOptionsItemSelected(item);
                break;
        }

        return menuResult;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation arrow just calls onBackPressed, so it behaves like the system back button
        // rather than starting another activity.
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView winnerUsers, winnerJobs, winnerProjects, winnerQuestions;
        TextView looserUsers, looserJobs, looserProjects, looserQuestions;
        TextView winnerName, looserName;

        winnerUsers = (TextView) findViewById(R.id.winnerUsersNumber);
        winnerJobs = (TextView) findViewById(R.id.winnerJobsNumber);
        winnerProjects = (TextView) findViewById(R.id.winnerProjectsNumber);
        winnerQuestions = (TextView) findViewById(R.id.winnerQuestionsNumber);

        looserUsers = (TextView) findViewById(R.id.looserUsersNumber);
        looserJobs = (TextView) findViewById(R.id.looserJobsNumber);
        looserProjects = (TextView) findViewById(R.id.looserProjectsNumber);
        looserQuestions = (TextView) findViewById(R.id.looserQuestionsNumber);

        winnerName = (TextView) findViewById(R.id.winnerName);
        looserName = (TextView) findViewById(R.id.looserName);

        Intent intent = getIntent();
        String jsonMessage = intent.getStringExtra(MainActivity.JSON_MESSAGE);

        try {
            // Any JSONException from here down jumps to the toast, so views filled before the
            // failing key keep their new text and the rest keep whatever the layout gave them.
            this.data = new JSONObject(jsonMessage);
            // The pattern groups digits in threes with no fraction part, and UK symbols fix the
            // grouping separator to a comma whatever the device locale, e.g. 1234567 becomes
            // "1,234,567".
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(Locale.UK);
            formatter.setDecimalFormatSymbols(dfSymbols);

            JSONObject winner = this.data.getJSONObject("winner");
            JSONObject looser = this.data.getJSONObject("looser");

            JSONObject winnerData = winner.getJSONObject("data");
            JSONObject looserData = looser.getJSONObject("data");

            // getLong throws JSONException when a key is missing or its value cannot be read as a
            // number, which stops filling at that key.
            winnerQuestions.setText(formatter.format(winnerData.getLong("stackoverflow")));
            winnerProjects.setText(formatter.format(winnerData.getLong("github")));
            winnerJobs.setText(formatter.format(winnerData.getLong("odeskJobs")));
            winnerUsers.setText(formatter.format(winnerData.getLong("odeskUsers")));

            looserQuestions.setText(formatter.format(looserData.getLong("stackoverflow")));
            looserProjects.setText(formatter.format(looserData.getLong("github")));
            looserJobs.setText(formatter.format(looserData.getLong("odeskJobs")));
            looserUsers.setText(formatter.format(looserData.getLong("odeskUsers")));

            // Both names are upper-cased with the device's default locale before display.
            winnerName.setText(winner.getString("value").toUpperCase());
            looserName.setText(looser.getString("value").toUpperCase());

        } catch (JSONException e) {
            // On bad data the screen stays open with whatever views were already filled, and only
            // this message tells the user.
            Toast.makeText(this, "Invalid data. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the parsed payload, or null if the top-level parse never succeeded.
     */
    public JSONObject getData() {
        return data;
    }
}
