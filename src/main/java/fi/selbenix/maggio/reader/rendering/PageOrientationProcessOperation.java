/*
 * Writes a page orientation's thumbnail JPEGs from a single bitmap taken from its provider. It
 * then flags the thumbnails as processed, and also the large image when the page is an ad page.
 * Each thumbnail is scaled to the size the provider gives and written under the issue base path at
 * its file reference path. Failures throw, so Operation.run reports them to the listener.
 * isRequired returns the flag passed to the constructor.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a page orientation's thumbnails, as JPEG files, from the bitmap of its provider, and
 * marks them processed; an ad page's image then counts as processed too.
 */
public class PageOrientationProcessOperation extends Operation {

    private static final int JPEG_QUALITY = 85;

    private final BitmapProvider mBitmapProvider;
    private final boolean mRequired;

    public PageOrientationProcessOperation(PageOrientation pageOrientation, BitmapProvider bitmapProvider, boolean required) {
        super(pageOrientation);
        mBitmapProvider = bitmapProvider;
        mRequired = required;
    }

    @Override
    Object main() throws Exception {
        PageOrientation pageOrientation = getPageOrientation();
        Bitmap bitmap = mBitmapProvider.getBitmap();
        if (bitmap == null) {
            throw new IOException("No image for " + pageOrientation);
        }
        File basePath = pageOrientation.getPage().getIssue().getIssueBasePath();
        for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
            // Cancellation is checked before each thumbnail; a cancelled run returns without
            // setting either processed flag.
            if (isCancelled()) {
                return null;
            }
            Size size = mBitmapProvider.getScaledSize(bitmap, thumbnail.getSize());
            // createScaledBitmap rejects a zero side, so each side is at least 1 pixel: a size of
            // 0.6 by 40 becomes 1 by 40.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) size.width), Math.max(1, (int) size.height), true);
            File file = new File(basePath, thumbnail.getFileReference().getFilePath());
            // The parent directory is created only when it is missing, and the run fails if
            // creating it does not succeed.
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("Could not create " + file.getParentFile());
            }
            // try-with-resources closes the stream even when compress throws.
            try (OutputStream out = new FileOutputStream(file)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
        }
        // The flags are set only after every thumbnail has been written, so any exception above
        // leaves them unchanged.
        pageOrientation.setThumbnailsProcessed(true);
        if (pageOrientation.getPage().isAdPage()) {
            pageOrientation.setLargeImageProcessed(true);
        }
        return null;
    }

    @Override
    public boolean isRequired() {
        return mRequired;
    }
}
