package fi.selbenix.maggio.reader.util;

/**
 * What an image is rendered for: usage flags (1 contents grid, 2 reading) with a bit that marks a
 * thumbnail-size image.
 */
public class ImagePurpose {

    private static final int USAGE_GRID = 1;
    private static final int USAGE_READING = 2;
    /**
     * The size bit lies above the usage bits, so setting or clearing it keeps the usage.
     */
    private static final int SIZE_THUMBNAIL = 0x100;

    public static boolean isSizeThumbnail(int purpose) {
        return (purpose & SIZE_THUMBNAIL) != 0;
    }

    public static int withSizeThumbnail(int purpose) {
        return purpose | SIZE_THUMBNAIL;
    }

    public static int withSizeNormal(int purpose) {
        return purpose & ~SIZE_THUMBNAIL;
    }

    /**
     * Examples: 0x102 gives "reading thumbnail", 3 gives "grid reading normal".
     */
    public static String toString(int purpose) {
        StringBuilder result = new StringBuilder();
        if ((purpose & USAGE_GRID) != 0) {
            result.append("grid ");
        }
        if ((purpose & USAGE_READING) != 0) {
            result.append("reading ");
        }
        return result.append(isSizeThumbnail(purpose) ? "thumbnail" : "normal").toString();
    }
}
