/*
 * Divides a width-by-height area into tile rectangles, row by row, each at most the maximum tile
 * size.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an image into a grid of tiles no larger than the maximum tile size.
 */
public class BitmapTiler {
    private final int mWidth;
    private final int mHeight;
    private final int mMaxTileWidth;
    private final int mMaxTileHeight;

    public BitmapTiler(int width, int height, int maxTileWidth, int maxTileHeight) {
        mWidth = width;
        mHeight = height;
        mMaxTileWidth = maxTileWidth;
        mMaxTileHeight = maxTileHeight;
    }

    public List<Rect> allTiles() {
        List<Rect> tiles = new ArrayList<>();
        for (int top = 0; top < mHeight; top += mMaxTileHeight) {
            for (int left = 0; left < mWidth; left += mMaxTileWidth) {
                // Tiles in the last column and row are clipped to the edge. 1000 by 600 with 512
                // by 512 tiles gives four rects: the right ones are 488 wide and the bottom ones
                // 88 tall. A zero width or height gives an empty list.
                tiles.add(new Rect(left, top, Math.min(left + mMaxTileWidth, mWidth), Math.min(top + mMaxTileHeight, mHeight)));
            }
        }
        return tiles;
    }
}
