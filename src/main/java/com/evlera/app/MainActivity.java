/*
 * Collects up to LIST_VIEW_ITEMS_LIMIT strings typed by the user, posts them as a form to API_URL
 * with OkHttp, and opens ResultsActivity with the raw response text. itemsListArray is the one
 * list behind both the ListView adapter and the form body. addToList and removeButtonListener
 * change that list and keep the input field's enabled state in step with its size. A Compare click
 * first runs addToList so any text still in the field is included, then disables the button and
 * sends the request. Progress callbacks from OkHttp's threads reach the views only through
 * uitHandler, which runs them on the main thread, and the button is enabled again on failure or
 * after the response is handled.
 */
package com.evlera.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlera.app.decorators.RequestProgressBody;
import com.evlera.app.decorators.ResponseProgressBody;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Backs the adapter directly, so every change here must be followed by
     * adapter.notifyDataSetChanged to show on screen.
     */
    private ArrayList<String> itemsListArray = new ArrayList<>();
    /**
     * Upper bound on list entries; the input field is disabled when the fifth entry is added.
     */
    private static final int LIST_VIEW_ITEMS_LIMIT = 5;
    private static final int HANDLER_RECEIVED_RESPONSE = 1;
    private static final String API_URL = "http://compare.example/mobile/callback";
    ComparableListAdapter adapter;
    ListView comparableItemsList;
    ProgressBar loadingBar;
    Button compareButton;
    EditText newValueField;
    public static final String JSON_MESSAGE = "com.incode.evlera.JSON_MESSAGE";
    /**
     * Base client. Each compare derives a client from it with newBuilder, which shares its
     * connection pool and adds the progress interceptor.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_feed:
                intent = new Intent(this, FeedActivity.class);
                startActivity(intent);
                result = true;
                break;

            case R.id.action_about_info:
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.about_window);
                dialog.show();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the bar whenever the activity returns to the front, for example after
        // ResultsActivity, because the success path itself never hides it.
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true when the caller may go on: either text was added, or the field was empty but
     * the list already has entries. It returns false for an empty field on an empty list, or when
     * the list already holds more than the limit.
     */
    private boolean addToList() {
        boolean added = false;
        int currListCount = adapter.getCount();

        if (currListCount <= LIST_VIEW_ITEMS_LIMIT) {
            String value = newValueField.getText().toString();

            // Empty input is rejected only while the list is empty. With existing entries it falls
            // through, so Compare can run on what is already listed.
            if (value.length() == 0 && currListCount == 0) {
                Toast.makeText(MainActivity.this, "Please type something first", Toast.LENGTH_LONG).show();
            } else {
                newValueField.setText("");

                if (value.length() > 0) {
                    // Example: with four entries, currListCount is 4 = LIMIT - 1, so adding a
                    // fifth disables the field. The field was cleared first, so later calls read
                    // an empty string and add nothing.
                    if (itemsListArray.add(value) && currListCount == (LIST_VIEW_ITEMS_LIMIT - 1)) {
                        newValueField.setEnabled(false);
                    }
                }

                adapter.notifyDataSetChanged();
                added = true;
            }
        }

        return added;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button addToListBtn = (Button) findViewById(R.id.addButton);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ED5562"), PorterDuff.Mode.SRC_ATOP);
        compareButton = (Button) findViewById(R.id.compareButton);
        comparableItemsList = (ListView) findViewById(R.id.comparableItemsList);
        newValueField = (EditText) findViewById(R.id.valueToAdd);
        adapter = new ComparableListAdapter(this, R.layout.list_item, itemsListArray);

        comparableItemsList.setAdapter(adapter);

        final View root = findViewById(R.id.rootLayout);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Configuration config = getResources().getConfiguration();

                // Only landscape is checked; in portrait the button keeps whatever visibility it
                // last had.
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Height of the window's root view minus this layout's height, in pixels.
                    int heightDiff = root.getRootView().getHeight() - root.getHeight();

                    // IF height difference is more than 100
                    if (heightDiff > 100) {
                        compareButton.setVisibility(View.INVISIBLE);
                    } else {
                        compareButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread. Runnables and messages posted from OkHttp threads therefore run where views may
        // be touched.
        final Handler uitHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Handling messages for uit handler here
                    case HANDLER_RECEIVED_RESPONSE:
                        // Sent when the response starts. It switches the bar from the
                        // indeterminate look set during upload to percentage progress while the
                        // body is read.
                        loadingBar.setIndeterminate(false);
                        break;

                    default:
                        super.handleMessage(message);
                        break;
                }
            }
        };

        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Running addToList first includes text still in the field, and stops the request
                // when both the field and the list are empty.
                if (addToList()) {
                    if (itemsListArray.size() == 0) {
                        Toast.makeText(MainActivity.this, "Nothing to compare.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    compareButton.setEnabled(false);
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.setProgress(0);

                    try {
                        FormBody.Builder postBody = new FormBody.Builder();

                        for (int i = 0; i < itemsListArray.size(); i++) {
                            // Each entry becomes a repeated "values[]" form field in list order;
                            // duplicates are sent as they are.
                            postBody.add("values[]", itemsListArray.get(i));
                        }

                        final ResponseProgressBody.ProgressListener responseProgressListener = new ResponseProgressBody.ProgressListener(){
                            @Override
                            public void update(final long bytesRead, final long contentLength, boolean done){
                                uitHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Percent of the body read so far: 512 of 2048 bytes gives
                                        // 51200 / 2048 = 25.
                                        loadingBar.setProgress((int) ((bytesRead * 100) / contentLength));
                                    }
                                });

                                try {
                                    Thread.sleep(1);

                                    // When the body has been fully read, the bar jumps to its
                                    // maximum.
                                    if (done) {
                                        uitHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingBar.setProgress(loadingBar.getMax());
                                            }
                                        });
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        OkHttpClient client = httpClient.newBuilder()
                            .addNetworkInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    Response originalResponse = chain.proceed(chain.request());
                                    return originalResponse.newBuilder()
                                        .body(new ResponseProgressBody(originalResponse, responseProgressListener))
                                        .build();
                                }
                            }).build();

                        // Each write-progress callback during upload posts a switch to
                        // indeterminate mode; only response progress is shown as a percentage.
                        RequestProgressBody requestProgressBody = new RequestProgressBody(postBody.build(), new RequestProgressBody.Listener() {
                            @Override
                            public void onRequestProgress(long bytesWritten, long contentLength) {
                                uitHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingBar.setIndeterminate(true);
                                    }
                                });
                            }
                        });

                        Request request = new Request.Builder()
                                .url(API_URL)
                                .post(requestProgressBody)
                                .build();

                        // Get instance of current thread
                        final Thread currentThread = Thread.currentThread();

                        // Uncaught exception handler for request errors, left unbound so the thread keeps its own
                        final Thread.UncaughtExceptionHandler requestErrorHandler = new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread th, Throwable thrw) {
                                Toast.makeText(MainActivity.this, "Request Error! Please try again.", Toast.LENGTH_LONG).show();
                            }
                        };

                        // enqueue runs the call on OkHttp's own threads and invokes these
                        // callbacks there, not on the main thread.
                        client.newCall(request).enqueue(new Callback() {
                            @Override public void onFailure(Call call, final IOException e) {
                                // Failure resets the screen: it hides the bar, re-enables Compare
                                // and shows a toast.
                                uitHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingBar.setVisibility(View.INVISIBLE);
                                        compareButton.setEnabled(true);
                                        Toast.makeText(MainActivity.this, "Oops. Something was wrong. Please try again.", Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                });
                            }

                            @Override public void onResponse(Call call, final Response response) throws IOException {
                                // Sent before the body is read, so the bar leaves indeterminate
                                // mode ahead of the progress updates that reading triggers.
                                Message message = uitHandler.obtainMessage(HANDLER_RECEIVED_RESPONSE);
                                uitHandler.sendMessage(message);

                                final String result;

                                try {
                                    // string() reads the whole body on this background thread, and
                                    // that read drives the progress listener. A read error takes
                                    // the same path as a network failure.
                                    result = response.body().string();
                                } catch (IOException e) {
                                    onFailure(call, e);
                                    return;
                                }

                                uitHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A status outside 200–299 becomes an IOException, so
                                            // it reaches requestErrorHandler's toast instead of
                                            // opening the results screen.
                                            if (!response.isSuccessful()) {
                                                throw new IOException("Unexpected code " + response);
                                            }

                                            Intent intent = new Intent(MainActivity.this, ResultsActivity.class);
                                            // The raw response text is passed under JSON_MESSAGE
                                            // for ResultsActivity to read.
                                            intent.putExtra(MainActivity.JSON_MESSAGE, result);
                                            startActivity(intent);
                                        } catch (IOException e) {
                                            // requestErrorHandler ignores both its arguments and
                                            // only shows its toast.
                                            requestErrorHandler.uncaughtException(currentThread, e);
                                        } finally {
                                            // Runs on every outcome, so Compare is re-enabled
                                            // after both success and a bad status.
                                            response.body().close();
                                            compareButton.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        // Catches errors thrown while the request is being built, such as an
                        // invalid URL rejected by Request.Builder.url.
                        Toast.makeText(MainActivity.this, "Error! Please try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        addToListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToList();
            }
        });
    }

    /**
     * Expects v to sit directly inside a RelativeLayout row whose tag is the ViewHolder set in
     * getView. The entry is found by its text, so with duplicate entries the first match is
     * removed; text that is not in the list changes nothing.
     */
    public void removeButtonListener(View v) {
        RelativeLayout vwParentRow = (RelativeLayout)v.getParent();
        ViewHolder holder = (ViewHolder)vwParentRow.getTag();
        String title = holder.title.getText().toString();
        int index = itemsListArray.indexOf(title);

        if (index > -1) {
            itemsListArray.remove(index);
            adapter.notifyDataSetChanged();

            // Dropping below the limit re-enables the input field that addToList disabled when the
            // limit was reached.
            if (adapter.getCount() < LIST_VIEW_ITEMS_LIMIT) {
                newValueField.setEnabled(true);
            }
        }
    }

    /**
     * Holds a row's title view in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView title = null;
    }

    /**
     * Shows each string of itemsListArray in the given row layout and reuses rows through
     * ViewHolder.
     */
    private class ComparableListAdapter extends ArrayAdapter<String> {
        private int layout;

        private ComparableListAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);
            layout = resource;
        }

        @Override
        public View getView(int position, View currentView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A null currentView means no recycled row is available, so a new row is inflated and
            // its holder stored. Otherwise the stored holder is reused and only its text is
            // replaced.
            if (currentView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                currentView = inflater.inflate(layout, parent, false);
                viewHolder.title = (TextView) currentView.findViewById(R.id.comparable_item_id);

                currentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) currentView.getTag();
            }

            viewHolder.title.setText(getItem(position));

            return currentView;
        }
    }
}
