/*
 * Holds one zoom level of a tiled image as a columns × rows grid of slots, each with a file path
 * and a bitmap decoded from that file on first request. zoomLevel and baseZoom start equal, and
 * the loader rewrites them. Recycling only drops bitmap references, so a later getBitmap decodes
 * the file again.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class SliceContainer {
    private static String TAG = "SliceContainer";

    private Slice[][] slices;
    private float zoomLevel;
    private float baseZoom;
    private int columns;
    private int rows;
    BitmapFactory.Options decodeOptions;

    public SliceContainer(int hNum, int vNum, float zoomLavel) {
        this.zoomLevel = zoomLavel;
        this.baseZoom = zoomLavel;
        this.columns = hNum;
        this.rows = vNum;
        // Indexed [column][row]. Every slot exists from the start, with a null path and a null
        // bitmap.
        slices = new Slice[columns][rows];
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                slices[i][j] = new Slice();
            }
        }
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = false;
        // Purgeable, input-shareable decoding lets older Android versions reclaim the pixel
        // memory. The 32 KB inTempStorage is a scratch buffer reused by every decode.
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inTempStorage = new byte[32 * 1024];
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public boolean setPath(String path, int horId, int vertId) {
        boolean returnSuccess = false;
        // Only upper bounds are checked. Out-of-range indices return false and change nothing.
        if (horId < columns && vertId < rows) {
            returnSuccess = true;
            slices[horId][vertId].path = path;
        }

        return returnSuccess;
    }

    public boolean setBitmap(Bitmap bitmap, int horId, int vertId) {
        boolean returnSuccess = false;
        if (horId < columns && vertId < rows) {
            returnSuccess = true;
            slices[horId][vertId].bitmap = bitmap;
        }
        return returnSuccess;
    }

    public void recycleSlice(int horId, int vertId) {
        if (horId < columns && vertId < rows) {
            if (slices[horId][vertId].bitmap != null) {
                com.lornelix.mapsdk.Log.v(TAG, "zoom level: " + zoomLevel + " recycling bitmap: " + slices[horId][vertId].bitmap);
                // Only the reference is cleared and the path stays, so the slot can be decoded
                // again.
                slices[horId][vertId].bitmap = null;
            }
        }
    }

    public Bitmap getBitmap(int horId, int vertId) {
        Bitmap bitmap = null;
        try {
            if (horId < columns && vertId < rows) {
                if (slices[horId][vertId].bitmap == null) {
                    // decodeFile returns null when the file can't be decoded, which leaves the
                    // slot empty to be retried on the next call.
                    slices[horId][vertId].bitmap = BitmapFactory.decodeFile(slices[horId][vertId].path, decodeOptions);
                }
                bitmap = slices[horId][vertId].bitmap;
            }
        } catch (Exception e) {
            recycleAll();
        }
        return bitmap;
    }

    public void recycleAll() {
        for (int horId = 0; horId < columns; horId++) {
            for (int vertId = 0; vertId < rows; vertId++) {
                recycleSlice(horId, vertId);
            }
        }
    }

    @Override
    public String toString() {
        return "SliceContainer, zoomLevel: " + zoomLevel;
    }

    public float getBaseZoom() {
        return baseZoom;
    }

    public void setBaseZoom(float baseZoom) {
        this.baseZoom = baseZoom;
    }

    private class Slice {
        public String path;
        public Bitmap bitmap;

    }
}
