/*
 * Decodes a page orientation's image file in two BitmapFactory passes. The first reads only the
 * bounds; the second decodes pixels with a sample size chosen from the largest thumbnail
 * dimensions, so the bitmap is no bigger than the thumbnails need. getScaledSize then fits the
 * bitmap's size into each requested thumbnail size.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;

import java.io.File;

/**
 * Supplies a page's image, decoded at about the size of its largest thumbnail.
 */
public class PageBitmapProvider implements BitmapProvider {

    private final PageOrientation mPageOrientation;

    public PageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        File image = new File(mPageOrientation.getPage().getIssue().getIssueBasePath(),
                mPageOrientation.getPageFileReference().getFilePath());
        // Width and height maxima are taken separately, starting from a default Size. Thumbnails
        // of 200 by 100 and 100 by 300 combine to 200 by 300, a size that no single thumbnail has.
        Size largest = new Size();
        for (Thumbnail thumbnail : mPageOrientation.getThumbnails()) {
            largest = new Size(Math.max(largest.width, thumbnail.getSize().width), Math.max(largest.height, thumbnail.getSize().height));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this decode only fills options with the file's dimensions,
        // which calculateInSampleSize compares to the target.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, (int) largest.width, (int) largest.height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(image.getPath(), options);
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size size) {
        // The thumbnail size serves as the bound passed to scaleToFitInSize on the bitmap's actual
        // size; it is not used directly.
        return new Size(bitmap.getWidth(), bitmap.getHeight()).scaleToFitInSize(size);
    }
}
