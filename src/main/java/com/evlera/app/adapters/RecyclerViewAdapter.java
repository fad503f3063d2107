/*
 * Binds a list of FeedArticle items to cards inflated from recycler_feed_item and opens
 * ArticleActivity for a tapped card. Each holder looks up its views once and forwards card clicks
 * through a ViewHolderListeners callback along with its adapter position. onBindViewHolder fills
 * the text and hides the count and icon for any count that is zero. The list and context are kept
 * by reference, so every bind and click reads the list's current contents.
 */
package com.evlera.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlera.app.ArticleActivity;
import com.evlera.app.R;
import com.evlera.app.models.FeedArticle;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private Context context;
    private List<FeedArticle> feedArticles;

    /**
     * Callback a holder invokes with the clicked view and the holder's adapter position at the
     * time of the tap.
     */
    public interface ViewHolderListeners {
        void onCard(View v, int pos);
    }

    /**
     * Acts as its own card's click listener so a tap can be turned into a list position and handed
     * to the adapter's callback.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title,
                content,
                commentsAmount,
                likesAmount,
                repostsAmount,
                dateTime;

        private ImageView likesIcon, commentsIcon, repostsIcon;
        private CardView cardView;
        public ViewHolderListeners listener;

        public ViewHolder(View itemView, ViewHolderListeners listener) {
            super(itemView);

            this.listener = listener;

            title = (TextView) itemView.findViewById(R.id.feed_article_title);
            likesAmount = (TextView) itemView.findViewById(R.id.article_likes_number);
            commentsAmount = (TextView) itemView.findViewById(R.id.article_comments_number);
            repostsAmount = (TextView) itemView.findViewById(R.id.article_reposts_number);
            likesIcon = (ImageView) itemView.findViewById(R.id.likes_icon);
            commentsIcon = (ImageView) itemView.findViewById(R.id.comments_icon);
            repostsIcon = (ImageView) itemView.findViewById(R.id.reposts_icon);
            content = (TextView) itemView.findViewById(R.id.feed_article_content);
            dateTime = (TextView) itemView.findViewById(R.id.feed_article_date);

            cardView = (CardView) itemView.findViewById(R.id.feed_card_item);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so a holder recycled to another row reports
            // the row it now shows rather than its first one.
            listener.onCard(v, getAdapterPosition());
        }
    }

    public RecyclerViewAdapter(List<FeedArticle> list, Context context) {
        this.feedArticles = list;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_feed_item, parent, false);

        // Each holder gets its own anonymous listener, but all of them read the adapter's shared
        // feedArticles and context.
        ViewHolder viewHolder = new ViewHolder(view, new ViewHolderListeners() {
            @Override
            public void onCard(View v, int pos) {
                // pos indexes the list directly, so the item must still be at that index when the
                // card is tapped.
                FeedArticle currentArticle = feedArticles.get(pos);
                Intent details = new Intent(context, ArticleActivity.class);
                // The tapped article is passed on only by its id, under the extra key "id".
                details.putExtra("id", currentArticle.getId());
                context.startActivity(details);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        FeedArticle feedArticle = feedArticles.get(position);
        holder.title.setText(feedArticle.getTitle());

        String content = feedArticle.getContent();
        holder.content.setText(content);
        // When there is no content text, its margins and padding are cleared so the empty view
        // adds no extra space to the card.
        if (content.length() == 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            holder.content.setLayoutParams(params);
            holder.content.setPadding(0, 0, 0, 0);
        }

        holder.dateTime.setText(feedArticle.getDateTime());
        // Counts are compared as strings, so only an exact 0 hides a count; e.g. 5 shows "5" with
        // its icon, while 0 shows empty text and a gone icon.
        String commentsString = String.valueOf(feedArticle.getCommentsAmount());
        String likesString = String.valueOf(feedArticle.getLikesAmount());
        String repostsString = String.valueOf(feedArticle.getRepostsAmount());

        if (!commentsString.equals("0")) {
            holder.commentsAmount.setText(commentsString);
            holder.commentsIcon.setVisibility(View.VISIBLE);
        } else {
            // Both branches set text and visibility because holders are recycled; without the else
            // branch a reused card would keep the previous article's count and icon.
            holder.commentsAmount.setText("");
            holder.commentsIcon.setVisibility(View.GONE);
        }

        if (!likesString.equals("0")) {
            holder.likesAmount.setText(likesString);
            holder.likesIcon.setVisibility(View.VISIBLE);
        } else {
            holder.likesAmount.setText("");
            holder.likesIcon.setVisibility(View.GONE);
        }

        if (!repostsString.equals("0")) {
            holder.repostsAmount.setText(repostsString);
            holder.repostsIcon.setVisibility(View.VISIBLE);
        } else {
            holder.repostsAmount.setText("");
            holder.repostsIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list, so the adapter must be notified before items
        // added to it later will show.
        return feedArticles.size();
    }
}
