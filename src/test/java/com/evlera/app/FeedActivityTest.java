/*
 * Drives FeedActivity and ArticleActivity under Robolectric against the wall served through the
 * JVM's proxy settings. It checks which posts the feed lists, what a card and an article show,
 * paging past one failed load, and the toast for a post the wall lacks. Answers land on the main
 * looper, so each check on loaded data first goes through Wait.until. Rows exist only after layOut
 * has measured and placed the list.
 */
package com.evlera.app;

import static com.evlera.app.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;

import com.evlera.app.helpers.Helper;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {
    @Test
    public void showsTheWallLessPinnedAndTextlessPostsAndLoadsTheNextPageOnScroll() throws Exception {
        FeedActivity activity = Robolectric.setupActivity(FeedActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.feed_recycler_view);

        // first page: posts 26 (pinned) to 7, less 26 and 20 (no text)
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        // Twenty posts less the two dropped give 18 rows.
        assertEquals(18, list.getAdapter().getItemCount());
        View first = layOut(list).getChildAt(0);
        assertEquals("Post 25", text(first, R.id.feed_article_title));
        assertEquals("News number 25 from the Evlera community", text(first, R.id.feed_article_content));
        // The served wall gives each post id × 3 likes and id % 5 reposts: 75 and 0 for post 25,
        // so its reposts icon is expected gone.
        assertEquals("75", text(first, R.id.article_likes_number));
        assertEquals(View.VISIBLE, first.findViewById(R.id.likes_icon).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.reposts_icon).getVisibility());

        // the row of post 24 (4 reposts), recycled for post 25 (none), shows no reposts
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        // Binding position 0 into the holder that last showed post 24 checks that a zero count
        // clears what the earlier bind set.
        list.getAdapter().bindViewHolder(second, 0);
        assertEquals(View.GONE, second.itemView.findViewById(R.id.reposts_icon).getVisibility());
        assertEquals("", text(second.itemView, R.id.article_reposts_number));

        // the second page fails once (the proxy hangs up), then comes on the next scroll
        String proxyPort = System.getProperty("https.proxyPort");
        // Port 0 picks any free loopback port; the ten-second timeout makes accept throw rather
        // than hang the test if no request comes.
        try (ServerSocket hangingUp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            hangingUp.setSoTimeout(10000);
            System.setProperty("https.proxyPort", String.valueOf(hangingUp.getLocalPort()));
            // The far scroll reaches the last row, so the next page is asked for while the
            // property points at this socket.
            list.scrollBy(0, 100000);
            hangingUp.accept().close();
        } finally {
            // Restored even on a timeout, so later requests reach the working proxy again.
            System.setProperty("https.proxyPort", proxyPort);
        }
        Wait.until(() -> {
            // The small scroll up makes the big one a fresh scroll to the end each round.
            list.scrollBy(0, -10);
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() > 18;
        });
        // The page from offset 20 holds posts 6 to 1: 18 + 6 = 24.
        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void tappedCardOpensTheArticleWithItsPhotos() throws Exception {
        FeedActivity feed = Robolectric.setupActivity(FeedActivity.class);
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.feed_recycler_view);
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        // After layout, child 1 is the card of post 24.
        layOut(list).getChildAt(1).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(24, intent.getIntExtra("id", 0));

        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        AdapterViewFlipper photos = (AdapterViewFlipper) article.findViewById(R.id.photosFlipper);
        Wait.until(() -> photos.getAdapter() != null);
        assertEquals("Post 24", text(article, R.id.article_title_text));
        assertEquals("News number 24 from the Evlera community. More about it.", text(article, R.id.article_content_text));
        assertEquals("72", text(article, R.id.article_likes_amount));
        // Post 24 has 24 % 4 = 0 comments and 24 % 5 = 4 reposts.
        assertEquals("0", text(article, R.id.article_comments_amount));
        assertEquals("4", text(article, R.id.article_reposts_amount));
        assertEquals(Helper.getDateTime(1500000000 + 24 * 86400), text(article, R.id.article_posted_at));

        // 24 is a multiple of 3, so the post has two photos; being even, each photo lists sizes up
        // to 807, the size the adapter keeps.
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals("http://photos.example/24_2_807.png", photos.getAdapter().getItem(1));
        waitForPhoto(photos);
        assertEquals(View.VISIBLE, article.findViewById(R.id.nextPhoto).getVisibility());
        article.findViewById(R.id.nextPhoto).performClick();
        assertEquals(1, photos.getDisplayedChild());
        waitForPhoto(photos);
        article.findViewById(R.id.prevPhoto).performClick();
        assertEquals(0, photos.getDisplayedChild());
    }

    @Test
    public void articleTheWallDoesNotHoldIsInvalid() throws Exception {
        // The wall holds ids 1 to 26, so wall.getById for 99 returns no post.
        Intent intent = new Intent().putExtra("id", 99);
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();

        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid article", ShadowToast.getTextOfLatestToast());
        assertTrue(article.isFinishing());
    }

    /**
     * RecyclerView places its rows only in a layout pass, so this 480 × 800 measure and layout is
     * what makes getChildAt find them.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void waitForPhoto(AdapterViewFlipper photos) throws InterruptedException {
        Wait.until(() -> photos.getCurrentView() != null
                && ((ImageView) photos.getCurrentView().findViewById(R.id.flipper_photo_image)).getDrawable() != null);
        assertEquals(View.GONE, photos.getCurrentView().findViewById(R.id.article_photo_bar).getVisibility());
    }
}
