package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

/**
 * A tab of the library: the latest issues of its main and secondary products, the issues of one
 * product, or a news feed.
 */
public class TabConfiguration {
    public String title;

    @SerializedName("product_tag")
    public String productTag;

    @SerializedName("main_product_tags")
    public String[] mainProductTags;

    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;

    /**
     * Set for a news tab; bigFirstItem matters only then.
     */
    @SerializedName("news_feed")
    public NewsFeedConfig newsFeedConfig;

    /**
     * A news tab shows its first article big.
     */
    @SerializedName("big_first_item")
    public boolean bigFirstItem;

    public static class NewsFeedConfig {
        public String url;
    }
}
