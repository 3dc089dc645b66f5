/*
 * Displays the articles of a NewsResponse passed in the intent as pages of a ViewPager, opening at
 * the position extra without animation. An inline PagerAdapter inflates each page on demand and
 * bind fills it from one article.
 */
package fi.selbenix.maggio.library.news;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.UIUtils;

/**
 * Shows the articles of a news feed ("response"), one a page, from the one at "position".
 */
public class NewsArticleActivity extends AppCompatActivity {

    private NewsResponse mNewsResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The response comes as a Serializable extra, and getCount reads its articles, so the
        // extra has to be present.
        mNewsResponse = (NewsResponse) getIntent().getSerializableExtra("response");
        ViewPager pager = new ViewPager(this);
        // The ViewPager is built in code; giving it an id lets Android save and restore its state,
        // such as the current page.
        pager.setId(R.id.m_news_article_pager);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mNewsResponse.articles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = LayoutInflater.from(NewsArticleActivity.this).inflate(R.layout.m_news_article, container, false);
                bind(view, mNewsResponse.articles[position]);
                container.addView(view);
                // The page view itself is the key object, which is why isViewFromObject compares
                // by identity.
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Without the extra the first article opens; false skips the scrolling animation.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
    }

    /**
     * Fills a freshly inflated page: the date in the user's long date format or nothing, the full
     * content or else the summary, and an image loaded only when a URL is given.
     */
    private void bind(View view, NewsResponse.Article article) {
        ((TextView) view.findViewById(R.id.m_news_title)).setText(article.title);
        ((TextView) view.findViewById(R.id.m_news_date)).setText(article.date != null
                ? DateFormat.getLongDateFormat(this).format(article.date) : null);
        ((TextView) view.findViewById(R.id.m_news_content)).setText(article.content != null ? article.content : article.summary);
        ImageView image = view.findViewById(R.id.m_news_image);
        if (article.imageUrl != null) {
            UIUtils.getPicasso(this).load(article.imageUrl).into(image);
        }
    }
}
