/*
 * Builds tile containers from PNG slices on disk, named by column and row. loadSlicedImage probes
 * one folder to size a SliceContainer. loadSlicedMap treats each subfolder of a map folder as one
 * zoom level, rescales all their zoom values against the largest power-of-two level, and collects
 * them into a SlicedMapContainer. loadMapContainer falls back to a plain container when no
 * subfolder is found.
 */
package com.lornelix.mapsdk.map;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SlicedImageLoader {
    public static final String TAG = "SlicedImageLoader";
    static final int MAX_COLUMNS = 100;
    static final int MAX_ROWS = 100;

    public static SliceContainer loadSlicedImage(String imagePath, float zoomLevel) {
        com.lornelix.mapsdk.Log.v(TAG, "loadSlicedImageAtPath entered");
        int maxVert = 0;
        int maxHor = 0;
        // iterate the bitmaps available; stop at the first column without a first slice
        boolean exists = true;
        for (int i = 0; i < SlicedImageLoader.MAX_COLUMNS && exists; i++) {
            int j = 0;
            // Each column counts rows up from 0 until a file is missing.
            while (j < SlicedImageLoader.MAX_ROWS && exists) {
                String currentFilePath = imagePath + i + "_" + j + ".png";
                if (new File(currentFilePath).exists()) {
                    com.lornelix.mapsdk.Log.v(TAG, "loadSlicedImageAtPath file: " + currentFilePath + " exists");
                    j++;
                    continue;
                }
                if (j == 0) {
                    exists = false;
                }
                com.lornelix.mapsdk.Log.v(TAG, "loadSlicedImageAtPath file: " + currentFilePath + " does not exists");
                // maxVert is the tallest column's row count. For example, columns of 3, 4 and 2
                // rows give 4.
                maxVert = (j > maxVert) ? j : maxVert;
                break;
            }
            // Also runs for the stopping column. With files for columns 0..2, the loop ends at i =
            // 3 and maxHor is 3, the column count. With no 0_0 file, both maxHor and maxVert stay
            // 0.
            maxHor = (i > maxHor) ? i : maxHor;
        }
        com.lornelix.mapsdk.Log.v(TAG, "maxHor: " + maxHor + " maxVert: " + maxVert + " level: " + zoomLevel);
        SliceContainer slices = new SliceContainer(maxHor, maxVert, zoomLevel);

        for (int i = 0; i < maxHor; i++) {
            for (int j = 0; j < maxVert; j++) {
                // Every slot of the grid gets a path, including slots in shorter columns whose
                // file does not exist.
                slices.setPath(imagePath + i + "_" + j + ".png", i, j);
            }
        }

        return slices;
    }

    public static MapContainer createPlainContainer(String imagePath, int columns, int rows) {
        return new PlainMapContainer(imagePath, columns, rows);
    }

    public static SlicedMapContainer loadSlicedMap(String folderPath, int columns, int rows) {
        SlicedMapContainer sliceContainer = new SlicedMapContainer(columns, rows);

        List<SliceContainer> sliceContainers = new LinkedList<SliceContainer>();

        File root = new File(folderPath);

        List<String> zooms = new LinkedList<String>();

        int randomZooms = 0;

        // The recognized zoom names are 1.0, 2.0, 4.0, 8.0 and 16.0.
        for (int i=1; i<=16; i *= 2) {
            zooms.add(i + ".0");
        }

        if (root.exists() && root.isDirectory()) { // the folder exists
            for (File current : root.listFiles()) {
                if (current.exists() && current.isDirectory()) {
                    com.lornelix.mapsdk.Log.v(TAG, "loadSlicedMap, file " + current.getAbsolutePath() + " exists ");
                    // The folder name is parsed as the zoom level, so a non-numeric subfolder name
                    // throws NumberFormatException.
                    SliceContainer sc = loadSlicedImage(current.getAbsolutePath() + "/", Float.valueOf(current.getName()));
                    sliceContainers.add(sc);


                    if (zooms.contains(current.getName())) {
                        // Counts only subfolders named exactly like a recognized zoom. For
                        // example, "2" does not match "2.0".
                        randomZooms ++;
                    } else {
                        for (String z : zooms) {
                            float w = Float.valueOf(z);
                            // The list is ascending, so the last match leaves baseZoom at the
                            // largest recognized zoom below the level, such as 4.0 for a folder
                            // named 6.0. With no match, baseZoom stays equal to the level.
                            if (w < sc.getZoomLevel()) {
                                sc.setBaseZoom(w);
                            }
                        }

                    }
                }
            }
        }

        Iterator<SliceContainer> iterator = sliceContainers.iterator();

        // maxZoom is 2^(count − 1). For example, folders 1.0, 2.0 and 4.0 give 4.
        float maxZoom = (float) Math.pow(2, randomZooms - 1);

        while (iterator.hasNext()) {
            SliceContainer sc = iterator.next();
            com.lornelix.mapsdk.Log.v(TAG, "setting zoom level: " + (maxZoom/sc.getZoomLevel()));
            // Levels are inverted against maxZoom: with maxZoom 4, folder 1.0 gets zoom 4 and
            // folder 4.0 gets zoom 1. baseZoom is inverted the same way.
            sc.setZoomLevel(maxZoom / sc.getZoomLevel());
            sc.setBaseZoom(maxZoom / sc.getBaseZoom());
            sliceContainer.addSlice(sc);
        }
        // Returns null when no subfolder was found, and loadMapContainer turns that into the plain
        // fallback.
        return sliceContainer.getSliceZooms().size() > 0 ? sliceContainer : null;
    }

    public static MapContainer loadMapContainer(String folderPath, int columns, int rows) {
        MapContainer container = loadSlicedMap(folderPath, columns, rows);
        if (container == null) {
            container = createPlainContainer(folderPath, columns, rows);
        }
        return container;
    }
}
