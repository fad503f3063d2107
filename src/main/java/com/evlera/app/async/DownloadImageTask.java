/*
 * Fetches one image off the main thread: doInBackground decodes the stream at the first given URL
 * into a Bitmap, and onPostExecute then shows it in the ImageView and hides the ProgressBar.
 */
package com.evlera.app.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image from the url it is executed with and sets it on the ImageView
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;
    private final ProgressBar progressBar;

    public DownloadImageTask(ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only urls[0] is used; extra URLs passed to execute are ignored.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O error the null result still reaches onPostExecute, which hides the
            // progress bar.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        progressBar.setVisibility(View.GONE);
    }
}
