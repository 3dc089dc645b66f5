/*
 * Shows a vertical list of at most three news headline rows, each built with the news list's own
 * layout and binder. A tap on a row reports that article's index in the given array to the
 * listener.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.news.NewsListAdapter;
import fi.selbenix.maggio.library.news.NewsResponse;

/**
 * The first headlines of the news feed, each with its image; a tap reports the article's index.
 */
public class HeadlinesView extends LinearLayout {

    public interface Listener {
        void onHeadlineClicked(int index);
    }

    /**
     * With 5 articles only rows 0 to 2 are shown; with fewer than 3, all of them are.
     */
    private static final int MAX_HEADLINES = 3;

    private Listener mListener;

    public HeadlinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setArticles(NewsResponse.Article[] articles, boolean cropImagesToFill) {
        // Clears the previous rows so that a repeated call replaces them instead of appending.
        removeAllViews();
        for (int i = 0; i < Math.min(articles.length, MAX_HEADLINES); i++) {
            // The loop variable changes, so each listener captures its own final copy.
            final int index = i;
            // attachToRoot is false, so the row gets this layout's params and is added explicitly
            // below.
            View row = LayoutInflater.from(getContext()).inflate(R.layout.m_news_list_item, this, false);
            NewsListAdapter.bindArticle(row, articles[i], cropImagesToFill);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so it may be set after the rows are
                    // built.
                    if (mListener != null) {
                        mListener.onHeadlineClicked(index);
                    }
                }
            });
            addView(row);
        }
    }
}
