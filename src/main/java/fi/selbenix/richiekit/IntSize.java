package fi.selbenix.richiekit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that has an integer width and height.
 */
public class IntSize implements Parcelable {

	/* public: */

	public int width;
	public int height;

	public IntSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Compares against raw dimensions without allocating an IntSize. This is an overload, not an
	 * override of equals(Object).
	 */
	public boolean equals(final int width, final int height) {
		return this.width == width && this.height == height;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final IntSize intSize = (IntSize) o;

		if (width != intSize.width) return false;
		return height == intSize.height;

	}

	@Override
	public int hashCode() {
		// Hash is 100000 * width + height. Distinct sizes can collide once height reaches 100000
		// or goes negative, and large widths overflow int. This is still consistent with equals.
		return 100000 * width + height;
	}

	/**
	 * Scales a size to fit inside a rectangle of given size, preserving the aspect ratio.
	 * @param in Input size.
	 * @param maxSize Maximum size rectangle, inside which to fit the scaled size.
	 * @param out Scaled size.
	 */
	public static void scaleSizeToMaxSize(final IntSize in, final IntSize maxSize, final IntSize out) {

		int newWidth = in.width;
		int newHeight = in.height;

		// Fits width first, then height, so the result stays inside both bounds. For example, in
		// 2000x1000 with max 1000x400 gives 1000x500 after the first step, then 800x400.
		if (newWidth > maxSize.width) {
			// The product is computed in int before the cast to float, so it can overflow for
			// large dimensions. The float result is truncated toward zero.
			newHeight = (int)((float)(maxSize.width * newHeight) / newWidth);
			newWidth = maxSize.width;
		}

		// newHeight is checked against the already-reduced value from the width step.
		if (newHeight > maxSize.height) {
			newWidth = (int)((float)(maxSize.height * newWidth) / newHeight);
			newHeight = maxSize.height;
		}

		out.setSize(newWidth, newHeight);
	}

	@Override
	public String toString() {
		return "IntSize{" +
				"width=" + width +
				", height=" + height +
				'}';
	}


	/* Parcelable stuff: */

	protected IntSize(final Parcel in) {
		// The field order must match writeToParcel: width, then height.
		width = in.readInt();
		height = in.readInt();
	}

	public static final Parcelable.Creator<IntSize> CREATOR = new Parcelable.Creator<IntSize>() {
		@Override
		public IntSize createFromParcel(final Parcel in) {
			return new IntSize(in);
		}

		@Override
		public IntSize[] newArray(final int size) {
			return new IntSize[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}
}
