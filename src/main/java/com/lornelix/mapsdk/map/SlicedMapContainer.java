/*
 * Draws a map from several SliceContainers, one per zoom level, each a grid of 256 × 256 tiles.
 * draw picks the container for the requested zoom and lays its tiles out in normalized units. It
 * then scales and offsets the tiles so the map region m lands on the destination rect n, and
 * decodes and draws only tiles that meet n. Each SliceContainer loads its bitmaps lazily, and
 * recycle drops them all at once; draw also calls recycle on OutOfMemoryError before one retry.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

class SlicedMapContainer implements MapContainer {
    static final String TAG = "SlicedMapContainer";

    /**
     * Filled by addSlice in the loader's folder order. Lookups scan the whole list and don't rely
     * on that order.
     */
    List<SliceContainer> slices = new ArrayList<SliceContainer>();
    /**
     * Tile size in pixels, used to turn a container's grid into its full image size.
     */
    static final int TILE_WIDTH = 256;
    static final int TILE_HEIGHT = 256;

    int columns;
    int rows;
    private Paint fillPaint;
    private Paint strokePaint;


    public SlicedMapContainer(int columns, int rows) {
        super();
        this.columns = columns;
        this.rows = rows;
        fillPaint = new Paint();
        fillPaint.setARGB(100, 0, 100, 0);

        strokePaint = new Paint();
        strokePaint.setARGB(100, 0, 0, 0);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public int getColumns() {
        return columns;
    }

    @Override
    public int getRows() {
        return rows;
    }

    public List<Float> getSliceZooms() {
        List<Float> list = new ArrayList<Float>();
        for (SliceContainer c : slices) {
            list.add(c.getZoomLevel());
        }
        com.lornelix.mapsdk.Log.v(TAG, "returning " + list);
        return list;
    }

    /**
     * Never below 1, even when every level is smaller or the list is empty.
     */
    public float getMaxSliceZoom() {
        float zoomLevel = 1f;
        for (SliceContainer c : slices) {
            zoomLevel = c.getZoomLevel() > zoomLevel ? c.getZoomLevel() : zoomLevel;
        }
        return zoomLevel;
    }

    public void addSlice(SliceContainer slice) {
        slices.add(slice);
    }

    class Tile {
        public Rect bounds;
        public boolean loaded;
        public Bitmap bitmap;

        public Tile(Rect bounds, boolean loaded, Bitmap bitmap) {
        }

    }

    private static String rectToString(Rect r) {
        return r == null ? "null" : "(" + r.left + ":" + r.top + "," + r.right + ":" + r.bottom + ")";
    }

    private SliceContainer findSliceForZoom(float zoom) {
        float nearesZoom = 0;
        SliceContainer nearestSlice = null;
        SliceContainer minusSlice = null;
        for (SliceContainer current : slices) {
            // Keeps the smallest level strictly above zoom. For example, with levels 1, 2 and 4, a
            // zoom of 1.5 picks 2.
            if (zoom < current.getZoomLevel() && ((nearestSlice == null) || (current.getZoomLevel() < nearestSlice.getZoomLevel()))) {
                nearestSlice = current;
            }
            // Tracks the largest level as a fallback, so with those levels a zoom of 4 or 5 picks
            // 4. With no containers, the result is null.
            if (nearesZoom < Math.abs(current.getZoomLevel())) {
                nearesZoom = current.getZoomLevel();
                minusSlice = current;
            }
        }
        if (nearestSlice == null) {
            nearestSlice = minusSlice;
        }

        return nearestSlice;

    }

    @Override
    public void recycle() {
        if (slices != null) {
            for (SliceContainer currentContainer : slices) {
                currentContainer.recycleAll();
            }
        }
        // recycleAll only dereferences bitmaps, so a garbage collection is requested to reclaim
        // them.
        System.gc();
    }

    public Rect getBitmapRect(Bitmap bmp) {
        if (bmp != null) {
            return new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        } else {
            return null;
        }
    }

    public Rect toPixelRect(RectF iRect, Rect dRect) {
        com.lornelix.mapsdk.Log.v(TAG, "mapRect entered, iRect: " + iRect + " dRect: " + rectToString(dRect));
        // Sizes use absolute differences, so an inverted dRect still gives a positive width and
        // height.
        int dWidth = Math.abs(dRect.left - dRect.right);
        int dHeight = Math.abs(dRect.top - dRect.bottom);
        Rect retRect = null;
        if (iRect != null && dRect != null) {
            // Normalized coordinates are scaled by dRect's size and shifted by its origin. For
            // example, iRect (0.5, 0, 1, 0.5) in dRect (10, 10, 110, 210) gives (60, 10, 110,
            // 110).
            retRect = new Rect((int) (iRect.left * dWidth) + dRect.left, (int) (iRect.top * dHeight) + dRect.top, (int) (iRect.right * dWidth + dRect.left), (int) (iRect.bottom * dHeight) + dRect.top);
        }
        com.lornelix.mapsdk.Log.v(TAG, "mapRect entered, retRect: " + rectToString(retRect));
        return retRect;
    }

    public RectF toNormalizedRect(Rect pixelRect, Rect dRect) {
        float dWidth = dRect.right - dRect.left;
        float dHeight = dRect.bottom - dRect.top;
        if (dWidth != 0 && dHeight != 0) {
            // Each coordinate is divided by dRect's width or height. For example, (50, 25, 100,
            // 50) in a 200 × 100 dRect at the origin gives (0.25, 0.25, 0.5, 0.5). A zero width or
            // height gives null.
            return new RectF(pixelRect.left / dWidth, pixelRect.top / dHeight, pixelRect.right / dWidth, pixelRect.bottom / dHeight);
        } else {
            return null;
        }
    }

    @Override
    public void draw(Canvas canvas, RectF m, RectF n, float zoom, Paint paint) {

        SliceContainer requiredSlices = findSliceForZoom(zoom);
        if (requiredSlices != null) {
            com.lornelix.mapsdk.Log.v(TAG, "slices for zoom: " + requiredSlices.getZoomLevel());
            float baseZoom = requiredSlices.getBaseZoom();
            // This level's full image size in pixels. For example, 4 × 3 tiles give 1024 × 768.
            float materialOriginalWidth = requiredSlices.getColumns() * TILE_WIDTH;
            float materialOriginalHeight = requiredSlices.getRows() * TILE_HEIGHT;
            float mapWidth = m.right - m.left;
            float mapHeight = m.bottom - m.top;
            float drawingWidth = n.right - n.left;
            float drawingHeight = n.bottom - n.top;

            // W = maxSliceZoom · materialWidth / baseZoom is the image width in map units, so
            // xScale turns a normalized tile x into destination pixels. With W 1024, m 512 wide
            // and n 1080 wide, xScale is 2160.
            float xScale = (drawingWidth / mapWidth) * (getMaxSliceZoom() * materialOriginalWidth / baseZoom);
            float yScale = (drawingHeight / mapHeight) * (getMaxSliceZoom() * materialOriginalHeight / baseZoom);

            // Offsets are m's origin as a fraction of the image. After scaling, a tile's left edge
            // lands at n.left + (u·W − m.left)·(drawingWidth / mapWidth).
            float xOffset = m.left / (materialOriginalWidth * getMaxSliceZoom() / baseZoom);
            float yOffset = m.top / (materialOriginalHeight * getMaxSliceZoom() / baseZoom);
            for (int i = 0; i < requiredSlices.getColumns(); i++) {
                float left = (i / (float) requiredSlices.getColumns());
                float width = (1f / requiredSlices.getColumns());
                for (int j = 0; j < requiredSlices.getRows(); j++) {
                    float top = (j / (float) requiredSlices.getRows());
                    float height = (1f / requiredSlices.getRows());
                    RectF currentRect = new RectF(left, top, left + width, top + height);
                    RectF scaledRect = new RectF((currentRect.left * xScale) + n.left - (xOffset * xScale),
                            (currentRect.top * yScale) + n.top - (yOffset * yScale),
                            (currentRect.right * xScale) + n.left - (xOffset * xScale),
                            (currentRect.bottom * yScale) + n.top - (yOffset * yScale));
                    // Tiles outside n are skipped, so only visible slices are decoded.
                    if (RectF.intersects(scaledRect, n)) {
                        Bitmap bitmap = null;
                        try {
                            bitmap = requiredSlices.getBitmap(i, j);
                        } catch (OutOfMemoryError e) {
                            // On OutOfMemoryError, every level's bitmaps are dropped and this tile
                            // is decoded once more. A second error propagates to the caller.
                            recycle();
                            bitmap = requiredSlices.getBitmap(i, j);
                        }
                        if (bitmap != null) {
                            // The whole bitmap is stretched into scaledRect.
                            canvas.drawBitmap(bitmap, getBitmapRect(bitmap), scaledRect, paint);
                        }

                    }
                }
            }
        }
    }

    @Override
    public float getMaxZoom() {
        // Returns 0 with no containers, and otherwise the largest level, compared by absolute
        // value.
        float zoom = 0;
        for (SliceContainer c: slices) {
            zoom = (zoom < Math.abs(c.getZoomLevel())) ? c.getZoomLevel() : zoom;
        }
        return zoom;
    }
}
