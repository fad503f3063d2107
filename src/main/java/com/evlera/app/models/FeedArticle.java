/*
 * Builds one feed post from JSON. The "text" value is split on blank lines: the first block, minus
 * any "▶ " marker, becomes the title. The remaining blocks are joined into the body, and the
 * body's first sentence becomes the short content. The id, comment, like and repost counts, and a
 * formatted date come from the other keys.
 */
package com.evlera.app.models;

import com.evlera.app.helpers.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedArticle {
  protected String title, fullContent, content, dateTime;
  protected int likesAmount = 0, commentsAmount = 0, repostsAmount = 0, id;

  public FeedArticle(JSONObject data) throws JSONException {
    String text = data.getString("text");

    // With empty text no other key is read, so strings stay null and the id and counts stay 0.
    if (text.length() != 0) {
      String[] textChunks = text.split("\n\n");
      this.title = textChunks[0].replace("▶ ", "").trim();
      this.id = data.getInt("id");

      JSONObject comments = data.getJSONObject("comments");
      JSONObject likes    = data.getJSONObject("likes");
      JSONObject reposts  = data.getJSONObject("reposts");

      this.commentsAmount = comments.getInt("count");
      this.likesAmount    = likes.getInt("count");
      this.repostsAmount  = reposts.getInt("count");

      String content = "";
      // Blocks are joined with no separator, so "T\n\nA b.\n\nC." gives the body "A b.C." and the
      // short content "A b".
      for (int i = 1; i < textChunks.length; i++) {
        content += textChunks[i];
      }
      String[] contentChunks = content.split("\\.");
      this.content = contentChunks[0];

      // Single newlines left in the body are doubled for the full view.
      this.fullContent = content.replace("\n", "\n\n");

      this.dateTime = Helper.getDateTime(data.getInt("date"));
    }
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public String getFullContent() {
    return fullContent;
  }

  public String getDateTime() {
    return dateTime;
  }

  public int getCommentsAmount() {
    return commentsAmount;
  }

  public int getLikesAmount() {
    return likesAmount;
  }

  public int getRepostsAmount() {
    return repostsAmount;
  }

  public int getId() {
    return id;
  }
}
