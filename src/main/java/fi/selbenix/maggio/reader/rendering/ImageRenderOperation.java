/*
 * Decodes a page orientation's image file on a RuleEngine worker, either whole at the requested
 * width and height or as one tile cut from it. The file and the image cache are both chosen from
 * the image purpose. The tile comes from the ImageRenderJob set as user info, so setUserInfo must
 * be given such a job before the operation runs. The returned bitmap becomes the operation's
 * result.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.Rect;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.IntSize;

import java.io.File;
import java.io.IOException;

/**
 * Decodes a page image at a size, or one tile of it (the job's rect, in the coordinates of that
 * size). The result is the Bitmap.
 */
class ImageRenderOperation extends Operation {

    private final int mWidth;
    private final int mHeight;
    private final int mImagePurpose;

    ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int imagePurpose) {
        super(pageOrientation);
        mWidth = width;
        mHeight = height;
        mImagePurpose = imagePurpose;
    }

    @Override
    Object main() throws Exception {
        File file = ImageRenderer.resolveImageFile(getPageOrientation(), mWidth, mHeight, ImagePurpose.isSizeThumbnail(mImagePurpose));
        ImageCache cache = Maggio.getInstance().getImageCache(ImageRenderer.resolveImageCacheId(mImagePurpose));
        // Any other user info type throws ClassCastException, which Operation.run reports to the
        // listener as a failure.
        Rect tile = ((ImageRenderer.ImageRenderJob) getUserInfo()).rect;
        Bitmap bitmap;
        if (tile == null) {
            bitmap = BitmapUtils.decodeSampledBitmapFromFile(file.getPath(), mWidth, mHeight, cache, null);
            if (bitmap == null) {
                throw new IOException("Could not decode " + file);
            }
            return ImageRenderer.drawBitmapScaled(bitmap, mWidth, mHeight, true);
        }
        IntSize fileSize = BitmapUtils.decodeSizeFromBitmapFile(file.getPath());
        // The tile is given in the coordinates of the requested size, so it is mapped onto the
        // file's pixels. For a 2000-pixel-wide file rendered at 1000, scaleX is 2, and a tile
        // spanning 100 to 300 reads file columns 200 to 600.
        float scaleX = (float) fileSize.width / mWidth;
        float scaleY = (float) fileSize.height / mHeight;
        Rect region = new Rect(Math.round(tile.left * scaleX), Math.round(tile.top * scaleY),
                Math.round(tile.right * scaleX), Math.round(tile.bottom * scaleY));
        bitmap = BitmapUtils.decodeBitmapRegionFromFile(file.getPath(), region, cache);
        // The decoded region is scaled back to the tile's own size, so the result matches the tile
        // rect whatever the file's resolution.
        return ImageRenderer.drawBitmapScaled(bitmap, tile.width(), tile.height(), true);
    }
}
