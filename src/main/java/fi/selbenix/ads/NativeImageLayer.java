package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Process;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.utils.BitmapUtils;

import java.io.File;

/**
 * Shows an image from a local file, decoded no larger than the display, and hides itself while the
 * view's orientation differs from the one required.
 */
@SuppressLint("ViewConstructor")
class NativeImageLayer extends ImageView implements NativeContentLayer {

	@NonNull
	private final IntSize mMaxImageSize;
	private final int mRequiredOrientation;

	private boolean mDisposed;

	public NativeImageLayer(@NonNull Context context,
							@NonNull final String imagePath,
							int scaleType,
							int requiredOrientation,
							@NonNull AdManager adManager) {

		super(context);

		mRequiredOrientation = requiredOrientation;

		// Decode only as much of the bitmap as the display can show...
		final IntSize displayResolution = Helpers.getDisplayResolution(context);
		// Example: a 1080x1920 display gives 1080x1920 for portrait, 1920x1080 for landscape and
		// 1080x1080 otherwise.
		final int smallerLength = Math.min(displayResolution.width, displayResolution.height);
		final int biggerLength = Math.max(displayResolution.width, displayResolution.height);
		switch (mRequiredOrientation) {
			case Configuration.ORIENTATION_PORTRAIT: mMaxImageSize = new IntSize(smallerLength, biggerLength); break;
			case Configuration.ORIENTATION_LANDSCAPE: mMaxImageSize = new IntSize(biggerLength, smallerLength); break;
			default: mMaxImageSize = new IntSize(smallerLength, smallerLength); break;
		}

		// Set up view...
		setAdjustViewBounds(true);
		// Scale type 1 means center crop.
		if (scaleType == 1) {
			setScaleType(ScaleType.CENTER_CROP);
		} else {
			setScaleType(ScaleType.FIT_CENTER);
		}

		// Load the image itself...
		loadImage(imagePath, adManager);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// If we care about the image's display orientation (e.g. don't want a
		// landscape image to cover the screen in portrait), then we hide the
		// image while the viewport's orientation doesn't match
		if (mRequiredOrientation != Configuration.ORIENTATION_UNDEFINED) {
			// A square view counts as portrait, since only w > h is treated as landscape.
			int orientation = w > h ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
			if (orientation == mRequiredOrientation) {
				setAlpha(1.0f);
			} else {
				// Alpha is used instead of visibility, so the view keeps its layout size while
				// hidden.
				setAlpha(0.0f);
			}
		}
	}

	@Override
	public void dispose() {
		// Once disposed, a background load that finishes later does not set its bitmap, since
		// onPostExecute checks mDisposed.
		setImageDrawable(null);
		mDisposed = true;
	}

	private void loadImage(@NonNull final String imagePath, @NonNull AdManager adManager) {
		new AsyncTask<Void,Void,Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... voids) {
				// The flag is set on the main thread and read here on the executor thread without
				// synchronisation, so a late dispose can still let decoding run; onPostExecute
				// checks it again.
				if (!mDisposed) { // the layer may already have been disposed
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					File imageFile = new File(imagePath);
					if (imageFile.exists()) {
						// Scale the bitmap down to mMaxImageSize
						return BitmapUtils.decodeSampledBitmapFromFile(imageFile, mMaxImageSize.width, mMaxImageSize.height);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (!mDisposed) {
					if(bitmap != null) {
						setImageBitmap(bitmap);
					}
				}
			}

		}.executeOnExecutor(adManager.getExecutor());
	}
}
