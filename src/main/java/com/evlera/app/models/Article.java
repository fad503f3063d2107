/*
 * Builds an article from a JSON object, adding one photo string per "photo" attachment to what
 * FeedArticle reads.
 */
package com.evlera.app.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends FeedArticle {
  /**
   * Checked in ascending order, and each key found overwrites the last, so the largest present
   * size wins: photo_130 and photo_604 give the photo_604 value.
   */
  private static int sizes[] = { 75, 130, 604, 807 };

  private ArrayList<String> photos = new ArrayList<>();

  public Article(JSONObject data) throws JSONException {
    super(data);

    JSONArray attachments = data.getJSONArray("attachments");
    for (int i = 0; i < attachments.length(); i++) {
      JSONObject item = attachments.getJSONObject(i);
      String itemType = item.getString("type");

      if (itemType.equals("photo")) {
        String existingPhoto = "";
        JSONObject photo = item.getJSONObject(itemType);
        for (int size : sizes) {
          String key = "photo_" + size;
          if (photo.has(key)) {
            existingPhoto = photo.getString(key);
          }
        }
        // A photo with none of the listed size keys is skipped.
        if (!existingPhoto.isEmpty()) {
          photos.add(existingPhoto);
        }
      }

    }
  }

  public ArrayList<String> getPhotos() { return photos; }
}
