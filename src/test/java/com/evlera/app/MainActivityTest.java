package com.evlera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsUpToFiveTermsAndRemovesOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText field = (EditText) activity.findViewById(R.id.valueToAdd);
        Button add = (Button) activity.findViewById(R.id.addButton);
        ListView list = (ListView) activity.findViewById(R.id.comparableItemsList);

        add.performClick();
        assertEquals("Please type something first", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        for (String term : new String[] {"java", "php", "go", "ruby", "python"}) {
            field.setText(term);
            add.performClick();
        }
        assertEquals(5, list.getAdapter().getCount());
        assertFalse(field.isEnabled());

        // the row's remove button, as the list shows it
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.comparable_item_id);
        assertEquals("php", row.getText().toString());
        ((android.view.View) row.getParent()).findViewById(R.id.removeButton).performClick();

        assertEquals(4, list.getAdapter().getCount());
        assertEquals("go", list.getAdapter().getItem(1));
        assertTrue(field.isEnabled());
    }

    @Test
    public void aboutMenuOpensTheDialogOnMainFeedAndResults() {
        Intent results = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
                .putExtra(MainActivity.JSON_MESSAGE, "{\"winner\":{\"value\":\"a\",\"data\":{\"stackoverflow\":1,\"github\":1,"
                        + "\"odeskJobs\":1,\"odeskUsers\":1}},\"looser\":{\"value\":\"b\",\"data\":{\"stackoverflow\":0,"
                        + "\"github\":0,\"odeskJobs\":0,\"odeskUsers\":0}},\"total\":[]}");
        Activity[] activities = {
            Robolectric.setupActivity(MainActivity.class),
            Robolectric.setupActivity(FeedActivity.class),
            Robolectric.buildActivity(ResultsActivity.class, results).setup().get()
        };

        for (Activity activity : activities) {
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about_info));

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView text = (TextView) dialog.findViewById(R.id.aboutText);
            assertTrue(text.getText().toString().startsWith("Evlera compares"));
            dialog.dismiss();
        }
    }
}
