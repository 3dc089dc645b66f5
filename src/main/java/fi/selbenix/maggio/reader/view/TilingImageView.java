/*
 * Draws its bitmap stretched with FIT_XY, then draws each added tile over it in order, mapped from
 * full-size coordinates to view coordinates. setFullSize must be called with a positive width
 * before any tiles are drawn. Tiles accumulate until clearTiles, and later tiles draw on top of
 * earlier ones.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a bitmap stretched over the view, with sharper tiles of a larger rendering on top. Tile
 * rectangles are in the coordinates of the full size.
 */
public class TilingImageView extends ImageView {

    private static class Tile {
        final Rect rect;
        final Bitmap bitmap;

        Tile(Rect rect, Bitmap bitmap) {
            this.rect = rect;
            this.bitmap = bitmap;
        }
    }

    private final List<Tile> mTiles = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Zero until setFullSize is called; while it is not positive, onDraw draws no tiles.
     */
    private int mFullWidth;

    public TilingImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setFullSize(int width, int height) {
        // Only the width is stored, and the vertical mapping uses the same scale, so tiles line up
        // only when the view keeps the full size's aspect ratio.
        mFullWidth = width;
    }

    public void addTile(Rect tileRect, Bitmap tile, boolean invalidate) {
        mTiles.add(new Tile(tileRect, tile));
        if (invalidate) {
            invalidate();
        }
    }

    public void clearTiles(boolean invalidate) {
        mTiles.clear();
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFullWidth <= 0) {
            return;
        }
        // For example, a full width of 2000 in a 500-wide view gives 0.25, so a tile spanning 1000
        // to 1500 is drawn from 250 to 375.
        float scale = (float) getWidth() / mFullWidth;
        for (Tile tile : mTiles) {
            RectF destination = new RectF(tile.rect.left * scale, tile.rect.top * scale, tile.rect.right * scale, tile.rect.bottom * scale);
            // A null source rect draws the whole tile bitmap, scaled into the destination with the
            // filtering set on mPaint.
            canvas.drawBitmap(tile.bitmap, null, destination, mPaint);
        }
    }
}
