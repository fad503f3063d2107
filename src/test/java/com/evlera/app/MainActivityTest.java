/*
 * Checks MainActivity's list of terms, the compare request and ResultsActivity's display of its
 * answer. It also covers the error path when the server can't be reached or cuts its answer short,
 * and the About menu on three activities. Network answers come on the main looper, so the tests
 * wait with Wait.until or waitForNextActivity. The helpers text and waitForNextActivity are also
 * used by FeedActivityTest.
 */
package com.evlera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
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
        // An empty field only toasts; nothing is added.
        assertEquals("Please type something first", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        for (String term : new String[] {"java", "php", "go", "ruby", "python"}) {
            field.setText(term);
            add.performClick();
        }
        assertEquals(5, list.getAdapter().getCount());
        // Five terms is the limit, so the field is expected disabled after the fifth.
        assertFalse(field.isEnabled());

        // the row's remove button, as the list shows it
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.comparable_item_id);
        // getView builds the row as the list would, so the click below reaches that row's own
        // remove button, found beside the text view in the same parent.
        assertEquals("php", row.getText().toString());
        ((View) row.getParent()).findViewById(R.id.removeButton).performClick();

        assertEquals(4, list.getAdapter().getCount());
        // Removing index 1 moves "go" up from index 2; with four terms left the field is enabled
        // again.
        assertEquals("go", list.getAdapter().getItem(1));
        assertTrue(field.isEnabled());
    }

    @Test
    public void comparesThroughTheServerAndShowsTheResults() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.valueToAdd)).setText("Java");
        activity.findViewById(R.id.addButton).performClick();
        ((EditText) activity.findViewById(R.id.valueToAdd)).setText("php");
        // "php" is typed but never added, yet the results hold it second, so compare is expected
        // to send the text still in the field with the list. The handler is taken before the click
        // so the test can check afterwards that the compare left it unchanged.
        Thread.UncaughtExceptionHandler mainThreadHandler = Thread.currentThread().getUncaughtExceptionHandler();
        activity.findViewById(R.id.compareButton).performClick();

        Intent next = waitForNextActivity(activity);
        assertSame(mainThreadHandler, Thread.currentThread().getUncaughtExceptionHandler());
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.loadingBar);
        // A full bar is expected once the results screen has been started.
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(ResultsActivity.class.getName(), next.getComponent().getClassName());

        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, next).setup().get();
        // Names come back in capitals and counts with thousands separators, e.g. 1911000 as
        // "1,911,000". Java wins because its four counts sum higher than php's.
        assertEquals("JAVA", text(results, R.id.winnerName));
        assertEquals("1,911,000", text(results, R.id.winnerQuestionsNumber));
        assertEquals("1,650,000", text(results, R.id.winnerProjectsNumber));
        assertEquals("3,920", text(results, R.id.winnerJobsNumber));
        assertEquals("412,000", text(results, R.id.winnerUsersNumber));
        assertEquals("PHP", text(results, R.id.looserName));
        assertEquals("1,462,000", text(results, R.id.looserQuestionsNumber));
        assertEquals("734,000", text(results, R.id.looserUsersNumber));

        AdapterViewFlipper flipper = (AdapterViewFlipper) results.findViewById(R.id.resultsFlipper);
        assertEquals(2, flipper.getAdapter().getCount());
        // The flipper pages through "total" in the order sent, each term as the server echoed it,
        // lower case here.
        assertEquals("php", ((JSONObject) flipper.getAdapter().getItem(1)).getString("value"));
        results.findViewById(R.id.nextButton).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("6,140", text(flipper.getCurrentView(), R.id.resultsItemJobs));
        results.findViewById(R.id.backButton).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void compareWithTheServerOutOfReachOrCutOffShowsOops() throws Exception {
        // Kept so the finally block can restore it.
        String proxyPort = System.getProperty("http.proxyPort");
        int closedPort;
        // Binding a free port and closing it at once gives a port that most likely has no
        // listener, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket cutOff = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // answers 200 and hangs up one byte into a body of 100
            new Thread(() -> {
                try (Socket socket = cutOff.accept()) {
                    byte[] request = new byte[8192];
                    int length = 0;
                    // The reply waits until the request ends in the term, the last thing in the
                    // form body, so it can't come before the request is fully sent.
                    while (!new String(request, 0, length, StandardCharsets.UTF_8).endsWith("java")) {
                        length += socket.getInputStream().read(request, length, request.length - length);
                    }
                    // The header promises 100 bytes but only "{" follows before try-with-resources
                    // closes the socket, so the app gets a cut-off body rather than a refused
                    // connection.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();

            // The closed port is tried first; the cut-off server accepts one connection only,
            // which the second round uses.
            for (int port : new int[] {closedPort, cutOff.getLocalPort()}) {
                System.setProperty("http.proxyPort", String.valueOf(port));
                // Clearing toasts makes the wait below see only this round's toast.
                ShadowToast.reset();
                MainActivity activity = Robolectric.setupActivity(MainActivity.class);
                ((EditText) activity.findViewById(R.id.valueToAdd)).setText("java");
                activity.findViewById(R.id.compareButton).performClick();
                // The compare button is expected disabled while the request is under way.
                assertFalse(activity.findViewById(R.id.compareButton).isEnabled());

                Wait.until(() -> ShadowToast.getLatestToast() != null);
                assertEquals("Oops. Something was wrong. Please try again.", ShadowToast.getTextOfLatestToast());
                assertTrue(activity.findViewById(R.id.compareButton).isEnabled());
                assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
                // No results screen may open after a failure.
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found, since getNextStartedActivity hands
        // each started intent out once and a later call would miss it.
        Wait.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String text(Object parent, int id) {
        // Takes an Activity or any View that holds the id; the view found must be a TextView, or
        // the cast throws.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aboutMenuOpensTheDialogOnMainFeedAndResults() {
        // The smallest answer ResultsActivity is given here: a winner and a looser, each with all
        // four counts, and an empty total.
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
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about_info));

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView text = (TextView) dialog.findViewById(R.id.aboutText);
            assertTrue(text.getText().toString().startsWith("Evlera compares"));
            // Each dialog is dismissed before the next activity opens its own.
            dialog.dismiss();
        }
    }
}
