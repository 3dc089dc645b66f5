/*
 * Holds a float width and height that are parsed from and written to JSON through BaseModel, with
 * scaling, aspect-preserving fitting into a bounding box, equality and conversion to an integer
 * IntSize. scaleToFitInSize is the core: it fills the limiting side exactly and rounds the other
 * side. It then snaps to the exact target when both sides are within one unit of it and the
 * target's aspect ratio is closer to the original; doubleCompare backs that check.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Size extends BaseModel {
    public float width;
    public float height;

    public Size() {
        width = 0.0f;
        height = 0.0f;
    }

    public Size(Size size) {
        width = size.width;
        height = size.height;
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Width and height are read with getInt, so fractional JSON values are truncated to whole
     * numbers even though serialization writes the floats back.
     */
    public Size(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        width = dictionary.getInt("width");
        height = dictionary.getInt("height");
    }

    /**
     * Compares two doubles allowing an absolute discrepancy of 'epsilon'.
     *
     * @param f1 first value
     * @param f2 second value
     * @param epsilon maximum allowed absolute discrepancy.
     * @param withinEpsilon if true, returns whether the values differ by at most 'epsilon';
     *                      otherwise returns whether they differ by more than 'epsilon'.
     */
    public static boolean doubleCompare(double f1, double f2, double epsilon, boolean withinEpsilon) {
        double d1 = Math.abs(f1 - f2);

        if (withinEpsilon) {
            return (d1 <= epsilon);
        } else {
            return (d1 > epsilon);
        }
    }

    public static Size sizeFromRect(Rect rect) {
        return new Size(rect.width(), rect.height());
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject res = super.jsonRepresentationInternal();
        res.put("width", width);
        res.put("height", height);
        return res;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> result = super.requiredJSONKeys();
        result.add("width");
        result.add("height");
        return result;
    }

    @Override
    public String toString() {
        return "{ " + width + ", " + height + " }";
    }

    public Size scaleToFitInSize(Size size) {
        return scaleToFitInSize(size.width, size.height);
    }

    /**
     * Multiplies both sides by the same factor without rounding; a factor of 2 turns 10.5x4 into
     * 21x8.
     */
    public Size scale(float scaleFactor) {
        return new Size(width * scaleFactor, height * scaleFactor);
    }

    /**
     * The smaller ratio decides which side is limiting: that side is set exactly to the target,
     * and the other is rounded to the nearest whole number and capped at its target. For example,
     * fitting 1000x1400 into 300x600 gives ratios 0.3 and about 0.43, so the width becomes 300 and
     * the height round(420) = 420. When the ratios are equal, the else branch sets the height to
     * the target.
     */
    public Size scaleToFitInSize(double targetWidth, double targetHeight) {
        double widthRatio = targetWidth / width;
        double heightRatio = targetHeight / height;
        double fitRatio = Math.min(widthRatio, heightRatio);

        Size size = new Size();
        if (widthRatio < heightRatio) {
            size.width = (float) targetWidth;
            size.height = (int) Math.min(Math.round(height * fitRatio), targetHeight);
        } else {
            size.width = (int) Math.min(Math.round(width * fitRatio), targetWidth);
            size.height = (float) targetHeight;
        }

        // Measures how far the rounded result and the raw target each stray from this size's
        // aspect ratio, for the snap check below.
        double fittedAspectRatio = ((double) size.height / size.width);
        double targetAspectRatio = targetHeight / targetWidth;

        double aspectRatio = (double) height / width;

        double targetDiff = Math.abs(targetAspectRatio - aspectRatio);
        double currentDiff = Math.abs(fittedAspectRatio - aspectRatio);

        // Snap to the target size when within a pixel and that keeps the aspect ratio closer.
        if (doubleCompare(size.height, targetHeight, 1, true) &&
                doubleCompare(size.width, targetWidth, 1, true) &&
                targetDiff < currentDiff){
            size = new Size((float) targetWidth, (float) targetHeight);
        }

        return size;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Size) {
            Size size = (Size) obj;
            return size.width == width && size.height == height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the truncated sides with a bitwise OR, so equal sizes always hash alike, while
        // unequal ones such as 1x2 and 3x0 can collide.
        return (int)width | (int)height;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return new Size(width, height);
    }

    public Size copy() {
        return new Size(width, height);
    }

    /**
     * Compares against integer sides after widening them to float, so 300x420.5 never equals (300,
     * 420).
     */
    public boolean equals(int width, int height) {
        return this.width == (float)width && this.height == (float)height;
    }

    /**
     * Casts each side to int, dropping any fraction toward zero, so 299.9 becomes 299.
     */
    public IntSize getIntSize() {
        return new IntSize((int)width, (int)height);
    }
}
