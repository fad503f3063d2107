/*
 * Shows one wall post fetched from the VK API by id. onCreate binds the views, requests the post
 * named by the "id" intent extra, and fills the title, text, counters, date and photo flipper when
 * the response arrives. The request callback is the only place the views get data and the only
 * place photoUrls is assigned, so everything shown depends on that one asynchronous response.
 * Photos are navigated with two arrow buttons that use opposite slide animations, and with a touch
 * listener given the same flipper.
 */
package com.evlera.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evlera.app.adapters.PhotosFlipperAdapter;
import com.evlera.app.fragments.CustomAdapterViewFlipper;
import com.evlera.app.listeners.FlipperTouchListener;
import com.evlera.app.models.Article;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends AppCompatActivity {
    private TextView title, content;
    private TextView likesAmount, repostsAmount, commentsAmount;
    private TextView postedAt;
    private ImageButton nextPhoto, prevPhoto;
    private CustomAdapterViewFlipper photosFlipper;
    /**
     * Assigned from the parsed Article in the request callback and passed to the flipper adapter;
     * null until that response arrives.
     */
    private ArrayList<String> photoUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        photosFlipper = (CustomAdapterViewFlipper) findViewById(R.id.photosFlipper);
        prevPhoto = (ImageButton) findViewById(R.id.prevPhoto);
        nextPhoto = (ImageButton) findViewById(R.id.nextPhoto);
        title = (TextView) findViewById(R.id.article_title_text);
        content = (TextView) findViewById(R.id.article_content_text);
        likesAmount = (TextView) findViewById(R.id.article_likes_amount);
        repostsAmount = (TextView) findViewById(R.id.article_reposts_amount);
        commentsAmount = (TextView) findViewById(R.id.article_comments_amount);
        postedAt = (TextView) findViewById(R.id.article_posted_at);

        Intent intent = getIntent();
        // A missing extra falls back to 0, and a request is still sent with that id.
        int postId = intent.getIntExtra("id", 0);

        // The posts parameter of wall.getById takes "ownerId_postId" pairs, so a postId of 42
        // gives VK_COMMUNITY_ID followed by "_42".
        VKRequest post = VKApi.wall().getById(VKParameters.from(VKApiConst.POSTS, String.format("%s_%s", FeedActivity.VK_COMMUNITY_ID, postId)));
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                System.out.println(error.toString());
            }

            @Override
            public void onComplete(VKResponse response) {
                try {
                    System.out.println(response.json.toString());
                    // The "response" member is an array with one object per requested post, so
                    // index 0 is the only post asked for. An empty array or a missing key throws
                    // JSONException and ends in the catch.
                    JSONObject postJson = response.json.getJSONArray("response").getJSONObject(0);
                    Article post = new Article(postJson);

                    title.setText(post.getTitle());
                    content.setText(post.getFullContent());
                    photoUrls = post.getPhotos();
                    likesAmount.setText(String.valueOf(post.getLikesAmount()));
                    commentsAmount.setText(String.valueOf(post.getCommentsAmount()));
                    repostsAmount.setText(String.valueOf(post.getRepostsAmount()));
                    postedAt.setText(post.getDateTime());

                    PhotosFlipperAdapter flipperAdapter = new PhotosFlipperAdapter(ArticleActivity.this, R.layout.photos_flipper, photoUrls);
                    photosFlipper.setAdapter(flipperAdapter);

                    // The arrow buttons are made visible only when there is more than one photo to
                    // move between. With zero or one photo this code leaves them as the layout
                    // declares them.
                    if (photoUrls.size() > 1) {
                        prevPhoto.setVisibility(View.VISIBLE);
                        nextPhoto.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // Any parse failure leaves the screen by going back and shows a long toast.
                    onBackPressed();
                    Toast.makeText(ArticleActivity.this, "Invalid article", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Previous enters from the right and leaves to the left. The animations are set on every
        // click because next uses the opposite pair on the same flipper.
        prevPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photosFlipper.setInAnimation(ArticleActivity.this, R.anim.flipin_right);
                photosFlipper.setOutAnimation(ArticleActivity.this, R.anim.flipout_left);

                photosFlipper.showPrevious();
            }
        });

        nextPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photosFlipper.setInAnimation(ArticleActivity.this, R.anim.flipin_left);
                photosFlipper.setOutAnimation(ArticleActivity.this, R.anim.flipout_right);

                photosFlipper.showNext();
            }
        });

        // Touch events on the flipper go to FlipperTouchListener, which receives the same flipper
        // the arrow buttons drive.
        photosFlipper.setOnTouchListener(new FlipperTouchListener(photosFlipper, this));
    }
}
