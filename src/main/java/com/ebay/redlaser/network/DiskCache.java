package com.ebay.redlaser.network;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ebay.redlaser.history.cache.Utils;
import com.ebay.redlaser.tasks.OnProgressUpdateListener;
import com.ebay.redlaser.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Files kept under the external cache dir. The constructor stores the context in a static field,
 * so the static clearCache needs an instance to have been built first.
 */
public class DiskCache {
    /********************************************************************************
     * Data
     ********************************************************************************/

    private static Context mContext;
    /**
     * Relative to the external storage root. Only moveCacheDir reads it.
     */
    private static final String OLD_CACHEDIR = "/redlaser/";
    private static final String TAG = "DiskCache";

    public DiskCache(Context appContext) {
        mContext = appContext;
    }

    public static void clearCache() {
        File dir = Utils.getExternalCacheDir(mContext);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // 1000*60*60*24*2 = 172,800,000 ms, which is two days. This is still inside int range,
            // so the int product does not overflow.
            long twoDays = 1000 * 60 * 60 * 24 * 2;
            long purgeTime = System.currentTimeMillis() - twoDays;
            // Deletes entries last modified more than two days ago. Failed deletes are only
            // logged.
            for (File f : files) {
                if (f.lastModified() < purgeTime) {
                    Log.d("RemoteImageView", "Deleting old cached file " + f.getName());
                    if (!f.delete()) {
                        Log.e("RemoteImageView", "Unable to delete file: " + f);
                    }

                }
            }
        }
    }
    
    /**
     * Moves rather than copies: each file is deleted after it is copied. A directory's delete
     * inside the loop succeeds only once its last child is gone.
     */
    private void copyDirectory(File sourceLocation , File targetLocation)
    throws IOException {
        if (sourceLocation.isDirectory()) {
            if(targetLocation == null || !targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }
            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
                sourceLocation.delete();
            }
        } else if(targetLocation != null){
            File directory = targetLocation.getParentFile();
            if(directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            try {
                OutputStream out = new FileOutputStream(targetLocation);
                try {
                    // Copy the bits from instream to outstream
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            sourceLocation.delete();
        }
    }
    
    /**
     * Copy old cache dir to the new Cache dir. 
     */
    public void moveCacheDir(){
        // IOExceptions are printed and swallowed. Anything already moved stays in the new
        // location.
        try {
            Log.d(TAG, "moving cache dir to external cache dir");
            File sourceDirectory = new File(Environment.getExternalStorageDirectory() + OLD_CACHEDIR);
            File destDirectory = Utils.getExternalCacheDir(mContext);
            copyDirectory(sourceDirectory, destDirectory);
            
            // Succeeds only if copyDirectory emptied the old directory.
            boolean isSrcDeleted = sourceDirectory.delete();
            if(isSrcDeleted){
                Log.d(TAG, "deleted source dir");
            }else {
                Log.e(TAG, "unable to remove src dir");
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the input stream of the cached file.
     * @param cacheFileName the file to load
     * @return InputStream is file is loaded
     */
    public InputStream getFromDisk(String cacheFileName) {
        //If we have a local cached result, do not call out for remote, just
        //return that file
        File local = new File(Utils.getExternalCacheDir(mContext).getAbsolutePath() + "/" + cacheFileName);
        // Returns null when the file is missing or cannot be opened. The caller owns and must
        // close the returned stream.
        Log.d(TAG, ">>>>> Looking for cached result from " + cacheFileName);

        if (local.exists()) {
            try {
                return new FileInputStream(local);
            } catch (FileNotFoundException e) {
                Log.e(TAG, ">>>>> Error getting stream to local cached file.", e);
            }
        }
        Log.d(TAG, ">>>>> No cached file found.");
        return null;
    }
    
    /**
     * Saves the inputstream to the disk.
     * @param cacheFileName the filename to write to
     * @param stream the stream to save
     * @throws IOException Bad things happened
     */
    public void setToDisk(String cacheFileName, InputStream stream) throws IOException {
        // A read or write error deletes the partial file and is thrown to the caller. The input
        // stream is always closed.
        File local = new File(Utils.getExternalCacheDir(mContext).getAbsolutePath() + "/" + cacheFileName);
        FileOutputStream fos = null;
        try {
            //Save the image stream to local cache, in a 4k buffer
            fos = new FileOutputStream(local);
            byte[] buffer = new byte[4096];

            int len;

            while (-1 != (len = stream.read(buffer))) {
                fos.write(buffer, 0, len);
            }
            Log.d(TAG, ">>>>> Saved cache file.");
        } catch(FileNotFoundException e) {
            Log.d(TAG, ">>>>> FileNotFound writing to" + cacheFileName);
            throw e;
        } catch(IOException e) {
            Log.d(TAG, ">>>>> IOException reading from" + cacheFileName);
            local.delete();
            throw e;
        } finally {
            stream.close();
            if( fos != null ) {
                fos.flush();
                fos.close();    
            }
        }
    }

    /**
     * Gets the entire contents of an input stream as a String.
     *
     * @param stream the stream to read
     * @return the contents of that stream as a String
     */
    public String streamToString(InputStream stream) {
        // Returns null for a null stream or on any read error. Input is decoded as UTF-8, and the
        // stream is closed once read.
        String rv = null;
        if (stream != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(stream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                rv = writer.toString();
            } catch (Exception e) {
                Log.d(TAG, "Could not read the stream", e);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rv;
    }

    /**
     * Loads a file by url from the network and saves it to the disk cache.
     * @param urlString url to load.
     * @param cacheFileName the cache file name to save the stream
     * @param progressListener receives the download progress in percent
     * @return stream of the loaded data, or null if nothing was loaded
     * @throws MalformedURLException if problem loading url
     * @throws IOException if problem loading from network
     */
    public InputStream loadUrl(String urlString,
            String cacheFileName, OnProgressUpdateListener progressListener) throws MalformedURLException,IOException {
        Log.d(TAG, "loadurl - " +urlString);

        InputStream is  = null;
        
        int totalSize = 0;
        // Fails fast with a message-less IOException when no network is reported.
        if(!NetworkUtils.isNetworkAvailable(mContext)){
            Log.d(TAG, "network is not available");
            throw new IOException();
        }Log.d(TAG, "network is available. loading data for url - " + urlString);
        try{
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if(urlConnection != null){
                // Set Connection TimeOut
                urlConnection.setConnectTimeout(10000);
                // 10 s to connect, 20 s between reads.
                urlConnection.setReadTimeout(20000);
                
                is = urlConnection.getInputStream();
                // 0, or -1 for an unknown length, disables progress reporting below.
                totalSize = urlConnection.getContentLength();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading from " + urlString + " - " + e);
            throw e;
        }
        if(is != null) {
            Log.d(TAG, "data loaded");
            File local = new File(Utils.getExternalCacheDir(mContext).getAbsolutePath() + "/" + cacheFileName);
            // cacheFileName may include subdirectories, so the parent path is created first.
            local.getParentFile().mkdirs();
            
            FileOutputStream fos = null;
            try {
                //Save the image stream to local cache, in a 4k buffer
                fos = new FileOutputStream(local);
                byte[] buffer = new byte[4096];
                
                int len;
                long downloadedDataSize = 0;
                
                while (-1 != (len = is.read(buffer))) {
                    fos.write(buffer, 0, len);
                    
                    // update the progress
                    if(progressListener != null && totalSize > 0){
                        downloadedDataSize = downloadedDataSize + len;
                        // Long arithmetic, so downloadedDataSize*100 cannot overflow. Example:
                        // 2048 of 8192 bytes gives 25.
                        int progress = (int)(downloadedDataSize*100/totalSize);
                        progressListener.onProgressUpdate(progress);
                    }
                }
                Log.d(TAG, "Saved cache file.");
            } catch(FileNotFoundException e) {
                Log.d(TAG, "FileNotFound writing to" + cacheFileName);
                // If caching fails, the URL is fetched again and the raw network stream is
                // returned instead of the cache file.
                return (InputStream)new URL(urlString).getContent();
            } catch(IOException e) {
                Log.d(TAG, "IOException reading from" + cacheFileName);
                local.delete();
                return (InputStream)new URL(urlString).getContent();
            } finally {
                is.close();
                if( fos != null ) {
                    fos.flush();
                    fos.close();    
                }
            }
            // Now get the locally saved file as the resulting input stream.
            return new FileInputStream(local);
        } else {
            Log.d(TAG, "response is null");
        }
        // Reached only when no stream was obtained, so this returns null.
        return is;
    }

    /**
     * A missing file is a no-op, and the delete result is ignored.
     */
    public void remove(String cacheFileName){
       
        File local = new File(Utils.getExternalCacheDir(mContext).getAbsolutePath() + "/" + cacheFileName);
        Log.d(TAG, ">>>>> Deleting cached result from " + cacheFileName);

        local.delete();
    }
}
