/*
 * Supplies a page's placeholder ad image as its bitmap: getBitmap looks up the page's ad ID in its
 * issue's ads container through AdManager, asking for the portrait image when the held orientation
 * is portrait, and getScaledSize asks AdManager what rectangle that image takes inside a box of
 * the given size.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Rect;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import java.io.File;

public class AdPageBitmapProvider implements BitmapProvider {

	private final PageOrientation mPageOrientation;

	public AdPageBitmapProvider(PageOrientation pageOrientation) {
		mPageOrientation = pageOrientation;
	}

	@Override
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		// Pages without an ad ID yield null instead of an image.
		if (mPageOrientation.getPage().getAdID() != null) {
			String adID = mPageOrientation.getPage().getAdID();
			File adContainerPath =
					mPageOrientation.getPage().getIssue().getAdsContainerPath();
			bitmap = AdManager.getPlaceholderImage(adID, adContainerPath, mPageOrientation.getOrientation() == Issue.Orientation.PORTRAIT);

		}
		return bitmap;
	}

	@Override
	public Size getScaledSize(Bitmap bitmap, Size size) {
		// The int casts truncate fractional sizes, so a width of 320.7 becomes 320.
		Rect scaledRect = new Rect(0, 0, (int) size.width, (int) size.height);
		Rect drawRect = AdManager.getRectForDrawingPlaceholderImage(bitmap, scaledRect);
		return new Size(drawRect.width(), drawRect.height());
	}

}
