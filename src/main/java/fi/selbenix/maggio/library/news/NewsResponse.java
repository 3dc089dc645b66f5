/*
 * Holds a news feed as Gson reads it: an array of articles and one display setting. Both classes
 * are Serializable, so a whole feed can be serialized as one object.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A news feed: its articles and how to show them.
 */
public class NewsResponse implements Serializable {

    public Article[] articles;
    public Configuration configuration;

    public static class Article implements Serializable {
        public String title;
        public String summary;
        public String content;
        /**
         * Gson fills this from the JSON key image_url, not from the field name.
         */
        @SerializedName("image_url")
        public String imageUrl;
        public String url;
        public Date date;
    }

    public static class Configuration implements Serializable {
        @SerializedName("crop_images_to_fill")
        public boolean cropImagesToFill;
    }
}
