/*
 * Supplies row views for a list of image URLs: each new row view is inflated from the given
 * layout, and its image view and progress bar are handed to DownloadImageTask, which is started
 * with the URL at that position. The row's holder is stored as the view's tag, so a recycled view
 * gets its holder back without starting a new download.
 */
package com.evlera.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlera.app.R;
import com.evlera.app.async.DownloadImageTask;

import java.util.ArrayList;

public class PhotosFlipperAdapter extends ArrayAdapter<String> {

    /**
     * Layout resource passed to the constructor and inflated for each new row.
     */
    private int layout;

    public PhotosFlipperAdapter(Context context, int resource, ArrayList<String> photos) {
        super(context, resource, photos);
        this.layout = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mainViewholder = null;

        if (convertView == null) {
            final ViewHolder viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.flipper_photo_image);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.article_photo_bar);
            String url = getItem(position);
            // The task receives this row's image view and progress bar; it is started only here,
            // when the view is first created.
            new DownloadImageTask(viewHolder.photo, viewHolder.progressBar).execute(url);
            mainViewholder = viewHolder;
        } else {
            mainViewholder = (ViewHolder) convertView.getTag();
        }

        // save ref of viewHolder to recycle it later
        convertView.setTag(mainViewholder);

        return convertView;
    }

    public class ViewHolder {
        ImageView photo;
        ProgressBar progressBar;
    }
}
