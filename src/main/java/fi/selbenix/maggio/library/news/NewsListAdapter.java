/*
 * Adapter for a list of the articles in a NewsResponse. It has two view types, so the first row
 * can use a big layout while the others share the normal one. Every row is filled by bindArticle,
 * which other code can also call for rows it builds.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.UIUtils;

/**
 * The rows of the news list, one for each article of the feed, the first one optionally big.
 */
public class NewsListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Only the first row can be big. Setting this does not call notifyDataSetChanged, so the
     * change shows when rows are next bound.
     */
    private boolean mBigFirstItemEnabled;
    /**
     * True crops images to fill their view; false fits them whole.
     */
    private boolean mCropImagesToFill = true;
    private NewsResponse mNewsResponse;

    public NewsListAdapter(Context context) {
        mContext = context;
    }

    public void setBigFirstItemEnabled(boolean bigFirstItemEnabled) {
        mBigFirstItemEnabled = bigFirstItemEnabled;
    }

    public void setCropImagesToFill(boolean cropImagesToFill) {
        mCropImagesToFill = cropImagesToFill;
    }

    public void setArticlesWithResponse(NewsResponse newsResponse) {
        mNewsResponse = newsResponse;
        notifyDataSetChanged();
    }

    public NewsResponse getNewsResponse() {
        return mNewsResponse;
    }

    @Override
    public int getCount() {
        // No response or no articles gives zero rows, so the list never calls getItem in that
        // state.
        return mNewsResponse != null && mNewsResponse.articles != null ? mNewsResponse.articles.length : 0;
    }

    @Override
    public NewsResponse.Article getItem(int position) {
        return mNewsResponse.articles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id changes when a new response shifts the
        // articles.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle big and normal rows separately, so a recycled convertView
        // always has the layout its position needs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isBig(position) ? 1 : 0;
    }

    private boolean isBig(int position) {
        return mBigFirstItemEnabled && position == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only new rows are inflated; recycled ones are bound again.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    isBig(position) ? R.layout.m_news_list_item_big : R.layout.m_news_list_item, parent, false);
        }
        bindArticle(view, getItem(position), mCropImagesToFill);
        return view;
    }

    /**
     * Shows an article in a news row: its title, summary and image.
     */
    public static void bindArticle(View row, NewsResponse.Article article, boolean cropImagesToFill) {
        ((TextView) row.findViewById(R.id.m_news_title)).setText(article.title);
        ((TextView) row.findViewById(R.id.m_news_summary)).setText(article.summary);
        ImageView image = row.findViewById(R.id.m_news_image);
        // Set on every bind because a recycled row may have been bound under the other setting.
        image.setScaleType(cropImagesToFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        if (article.imageUrl != null) {
            UIUtils.getPicasso(row.getContext()).load(article.imageUrl).into(image);
        } else {
            // Clears the image so a recycled row does not keep the previous article's picture.
            image.setImageDrawable(null);
        }
    }
}
