package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;

/**
 * The still images that stand for an ad where its live content isn't shown, such as in page
 * thumbnails: placeholder-portrait.png and placeholder-landscape.png in the ad's directory.
 */
class PlaceholderImages {

    /**
     * @return the image, or null when the ad has none for the orientation
     */
    static Bitmap getPlaceholderImage(String adIdentifier, File containerDir, boolean portrait) {
        File image = new File(new File(containerDir, adIdentifier),
                portrait ? "placeholder-portrait.png" : "placeholder-landscape.png");
        // decodeFile also gives null when the file can't be decoded.
        return image.exists() ? BitmapFactory.decodeFile(image.getPath()) : null;
    }

    /**
     * @return the largest rectangle of the bitmap's aspect ratio that fits centred in the target
     */
    static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect targetRect) {
        // For a 200x100 bitmap in a 400x400 target at 0,0, scale is min(2, 4) = 2. The size is
        // 400x200, placed at left 0, top 100.
        float scale = Math.min((float) targetRect.width() / bitmap.getWidth(),
                (float) targetRect.height() / bitmap.getHeight());
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        // When the leftover space is odd, integer division puts the extra pixel on the right or
        // bottom.
        int left = targetRect.left + (targetRect.width() - width) / 2;
        int top = targetRect.top + (targetRect.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
