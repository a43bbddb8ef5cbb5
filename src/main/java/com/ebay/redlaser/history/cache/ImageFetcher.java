package com.ebay.redlaser.history.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images fetched from a URL.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of disk cache for downloaded images.
     */
    private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
    public static final String HTTP_CACHE_DIR = "http";

    /**
     * Initialize providing a single target image size
     *
     * @param context the context for the fetcher
     * @param imageSize the width and height to use
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
        init(context);
    }

    /**
     * Initialize providing the target image's width and height
     *
     * @param context the context for the fetcher
     * @param imageWidth the width to use
     * @param imageHeight the height to use
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        init(context);
    }

    private void init(Context context) {
        // This only warns with a toast and a log. Construction still completes and later downloads
        // are still attempted.
        checkConnection(context);
    }

    /**
     * Simple network connection check
     *
     * @param context the context used to query connectivity
     */
    private void checkConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Toast.makeText(context, "No network connection found.", Toast.LENGTH_LONG).show();
            Log.e(TAG, "checkConnection - no connection found");
        }
    }

    private Bitmap processBitmap(String data) {
        Log.d(TAG, "processBitmap - " + data);

        // Download a bitmap, write it to a file
        final File f = downloadBitmap(mContext, data);

        if (f != null) {
            // Return a sampled down version
            Bitmap bitmap = decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight);
            return bitmap;
        }
        
        return null;
    }

    private Bitmap processBitmap(int resId) {
        Log.d(TAG, "Returning image for resource: " + resId);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeResource(this.getResources(), resId, options);
        return b;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // A String is treated as a URL. Anything else is turned into a resource id through its
        // string form, so a non-numeric value throws NumberFormatException.
        String resId = String.valueOf(data);
        if (data instanceof String) {
            return processBitmap(resId);
        } else {
            return processBitmap(Integer.parseInt(resId));
        }
    }

    /**
     * Download a bitmap from a URL, write it to a disk and return the File pointer. This
     * implementation uses a simple disk cache.
     *
     * @param context the context to use
     * @param urlString the URL to fetch
     * @return A File pointing to the fetched bitmap
     */
    public static File downloadBitmap(Context context, String urlString) {
        final File cacheDir = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);

        File file = null;
        // If the cache cannot be opened, no download happens and null is returned.
        DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);
        if (cache != null) {
            // The file path is derived from the URL whether or not the entry is already cached.
            file = new File(cache.createFilePath(urlString));
            if (cache.containsKey(urlString)) {
                Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
            } else {
                // Download a bitmap, write it to a file
                Log.d(TAG, "downloadBitmap - downloading - " + urlString);

                Utils.disableConnectionReuseIfNecessary();
                HttpURLConnection urlConnection = null;
                BufferedOutputStream out = null;

                try {
                    final URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    if (urlConnection == null) {
                        return null;
                    }

                    // 5000 ms each for connecting and for reading, so a stalled server fails
                    // within seconds.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);

                    // Read
                    final InputStream in =
                            new BufferedInputStream(urlConnection.getInputStream(),
                                    8192);

                    // Write to file
                    out = new BufferedOutputStream(new FileOutputStream(file), 8192);
                    int b;
                    // Single-byte reads and writes go through 8192-byte buffers, so most calls
                    // touch only memory.
                    while ((b = in.read()) != -1) {
                        out.write(b);
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "Error in downloadBitmap - " + e);
                    // Callers get null on any I/O error.
                    file = null;
                } finally {
                    // This runs on every path, including the early return when no connection is
                    // opened.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (final IOException e) {
                            Log.e(TAG, "Error in downloadBitmap - " + e);
                        }
                    }
                }
            }
        }
        return file;
    }

}
