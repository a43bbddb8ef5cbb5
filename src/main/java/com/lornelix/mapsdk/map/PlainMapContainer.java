package com.lornelix.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A floor drawn from one image file. The image is decoded on the first draw, downsampled so that
 * neither side exceeds MAX_SIDE pixels, and kept until recycle.
 */
class PlainMapContainer implements MapContainer {
    static final String TAG = "PlainMapContainer";
    static final int MAX_SIDE = 2048;

    private final String imagePath;
    private final int columns;
    private final int rows;
    private Bitmap bitmap;
    private final Rect sourceRect = new Rect();

    public PlainMapContainer(String imagePath, int columns, int rows) {
        this.imagePath = imagePath;
        this.columns = columns;
        this.rows = rows;
    }

    @Override
    public int getColumns() {
        return columns;
    }

    @Override
    public int getRows() {
        return rows;
    }

    /**
     * The image has one resolution only. 4, like ZoomState's default size divisor, lets the zoom
     * range from 1/8 of the natural size (to fit large floors) up to 4 times it.
     */
    @Override
    public float getMaxZoom() {
        return 4f;
    }

    /**
     * m is the visible part in floor pixels (0..columns, 0..rows); it is drawn into n. The image
     * file may have another size than the floor, so m is scaled to the bitmap's pixels.
     */
    @Override
    public void draw(Canvas canvas, RectF m, RectF n, float zoom, Paint paint) {
        Bitmap image = getBitmap();
        if (image != null && columns > 0 && rows > 0) {
            float sx = image.getWidth() / (float) columns;
            float sy = image.getHeight() / (float) rows;
            sourceRect.set((int) (m.left * sx), (int) (m.top * sy), (int) Math.ceil(m.right * sx), (int) Math.ceil(m.bottom * sy));
            canvas.drawBitmap(image, sourceRect, n, paint);
        }
    }

    private Bitmap getBitmap() {
        if (bitmap == null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > MAX_SIDE || bounds.outHeight / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try {
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError e) {
                com.lornelix.mapsdk.Log.e(TAG, "not enough memory for " + imagePath);
            }
        }
        return bitmap;
    }

    @Override
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
