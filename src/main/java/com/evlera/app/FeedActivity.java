/*
 * Loads a community's VK wall into a RecyclerView in pages of LIMIT posts, and asks for the next
 * page as the user nears the end of the list. requestWallPosts sends wall.get with the current
 * offset. It appends each returned post that has a title to feedArticles, the list the adapter is
 * built on. The scroll listener moves offset forward and calls requestWallPosts again. The loading
 * flag and previousTotal limit the listener to one pending page at a time: loading is cleared once
 * the item count grows past the last recorded total, not when the response arrives.
 */
package com.evlera.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evlera.app.adapters.RecyclerViewAdapter;
import com.evlera.app.models.FeedArticle;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedActivity extends AppCompatActivity {
    /**
     * Page size sent as the count parameter, and the step by which offset moves.
     */
    private final int LIMIT = 20;
    /**
     * Wall index of the first post in the next request. It is advanced before each
     * scroll-triggered request and moved back on error.
     */
    private int offset = 0;
    private ArrayList<FeedArticle> feedArticles = new ArrayList<>();
    RecyclerViewAdapter rvAdapter;
    RecyclerView feedRecyclerView;
    ProgressBar feedLoadBar;
    public static final int VK_COMMUNITY_ID = -86609551;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    /**
     * Item count recorded when the last page finished arriving; a larger count is what ends a
     * load.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * A load starts once the last visible item is within this many positions of the end of the
     * list.
     */
    private int visibleThreshold = 5;

    private void requestWallPosts() {
        VKRequest postsRequest = VKApi.wall().get(VKParameters.from(VKApiConst.OWNER_ID, FeedActivity.VK_COMMUNITY_ID, VKApiConst.OFFSET, offset, VKApiConst.COUNT, LIMIT));
        postsRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                // the failed page is asked for again on the next scroll
                loading = false;
                offset -= LIMIT;
                System.out.println(error.toString());
                feedLoadBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onComplete(VKResponse response) {
                try {
                    // wall.get returns an object with an items array. Any other shape throws
                    // JSONException, which shows a toast and adds nothing.
                    JSONArray respArray = response.json.getJSONObject("response").getJSONArray("items");

                    // The first item is skipped on the initial page
                    for (int i = (offset > 0) ? 0 : 1; i < respArray.length(); i++) {
                        JSONObject obj = respArray.getJSONObject(i);

                        FeedArticle newArticle = new FeedArticle(obj);

                        // Posts whose FeedArticle has no title are dropped, so a page can add
                        // fewer than LIMIT rows.
                        if (newArticle.getTitle() != null) {
                            feedArticles.add(newArticle);
                        }
                    }

                    // Items are only ever appended, but the whole data set is signalled as
                    // changed.
                    rvAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Toast.makeText(FeedActivity.this, "Invalid feed article", Toast.LENGTH_LONG).show();
                } finally {
                    // The progress bar is hidden whether parsing succeeded or failed.
                    feedLoadBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_about_info:
                // Shows the about layout in a dialog with no title bar; requestWindowFeature must
                // be called before setContentView.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.about_window);
                dialog.show();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        feedLoadBar = (ProgressBar) findViewById(R.id.feed_load_bar);
        feedRecyclerView = (RecyclerView) findViewById(R.id.feed_recycler_view);
        feedRecyclerView.setHasFixedSize(true);

        final LinearLayoutManager llManager = new LinearLayoutManager(this);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        rvAdapter = new RecyclerViewAdapter(feedArticles, this);

        feedRecyclerView.setItemAnimator(itemAnimator);
        feedRecyclerView.setLayoutManager(llManager);
        feedRecyclerView.setAdapter(rvAdapter);
        feedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = feedRecyclerView.getChildCount();
                totalItemCount = llManager.getItemCount();
                firstVisibleItem = llManager.findFirstVisibleItemPosition();

                // Once the adapter holds more items than last recorded, the previous page has
                // landed, so loading is cleared and the new count is stored.
                if (loading && (totalItemCount > previousTotal)) {
                    loading = false;
                    previousTotal = totalItemCount;
                }

                // Example: with 19 items, 6 on screen and the first visible at position 9, 19 - 6
                // = 13 is at most 9 + 5 = 14, so the next page is requested. With the first
                // visible at position 7, 13 is more than 12 and nothing happens.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    loading = true;
                    // Offset is advanced before the call because requestWallPosts reads it there.
                    offset += LIMIT;

                    requestWallPosts();
                }
            }
        });

        // Requests the first page at offset 0. loading starts true, so the scroll listener waits
        // until these items have arrived.
        requestWallPosts();
    }
}
