/*
 * Parses one hand-written wall post with FeedArticle and Article and checks the fields they derive
 * from it.
 */
package com.evlera.app.models;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private static final String POST = "{\"id\":7,\"date\":1500000000,\"text\":\"▶ Title\\n\\nFirst one. Second one.\","
            + "\"comments\":{\"count\":1},\"likes\":{\"count\":2},\"reposts\":{\"count\":3},\"attachments\":["
            + "{\"type\":\"photo\",\"photo\":{\"photo_75\":\"s\",\"photo_130\":\"m\",\"photo_604\":\"l\"}},"
            + "{\"type\":\"link\",\"link\":{\"url\":\"u\"}},"
            + "{\"type\":\"photo\",\"photo\":{\"photo_807\":\"xl\",\"photo_75\":\"s2\"}}]}";

    @Test
    public void feedArticleSplitsTitleFromContentAndKeepsTheFirstSentence() throws Exception {
        // The title is the first line less its leading "▶ ". The card content is the first
        // sentence without its full stop, and the full content is all the text after the blank
        // line.
        FeedArticle article = new FeedArticle(new JSONObject(POST));

        assertEquals("Title", article.getTitle());
        assertEquals("First one", article.getContent());
        assertEquals("First one. Second one.", article.getFullContent());
        assertEquals(7, article.getId());
        assertEquals(2, article.getLikesAmount());
    }

    @Test
    public void articleKeepsTheLargestSizeOfEachPhoto() throws Exception {
        // The link attachment adds nothing. The first photo's largest size is 604 ("l"), and the
        // second's is 807 ("xl"), even though 807 is listed before 75.
        assertEquals(Arrays.asList("l", "xl"), new Article(new JSONObject(POST)).getPhotos());
    }
}
