/*
 * Drives a home-screen widget that pages through the rows of the list named History, one row at a
 * time. onUpdate opens the database cursor through setupDb, wires the fixed buttons and shows the
 * first row. Next and prev taps come back as broadcasts to onReceive, which steps the shared
 * static cursor and repaints every widget with that row through setItem. setItem writes the text
 * and tap target into the views field and queues an image download, whose AsyncGetImageTask later
 * pushes the bitmap alone as a partial update.
 */
package com.ebay.redlaser.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.search.SearchHistoryActivity;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.DownloadImageTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.net.MalformedURLException;
import java.net.URL;

public class RedlaserAppWidgetExtProvider extends AppWidgetProvider implements IAPITaskExecutor  {

    private static final String TAG = RedlaserAppWidgetExtProvider.class.getSimpleName();
    /**
     * Readable database from DatabaseHelper, set in setupDb and used there only for the History
     * lookup.
     */
    private SQLiteDatabase mDb = null;
    /**
     * Row id of the History list; stays -1 until setupDb finds or creates it.
     */
    private long mHistoryListId = -1;
    /**
     * Static, so its row position outlives a single provider instance. onReceive opens it when no
     * onUpdate in this process has set it.
     */
    private static Cursor mCursor = null;
    /**
     * Nothing here changes it, so isActive reports true for this provider.
     */
    private boolean mIsActive = true;
    private AppWidgetManager mAppWidgetManager;
    Context mContext;
    APITaskExecutor mTaskExecutor;
    /**
     * Broadcast actions that the next and prev buttons send back to this provider; onReceive
     * compares incoming actions against them.
     */
    public static final String NEXT_ACTION = "next_action";
    public static final String PREV_ACTION = "prev_action";
    /**
     * setItem writes into this field, so the caller must assign a fresh RemoteViews before calling
     * it and push it with updateAppWidget (or partiallyUpdateAppWidget) afterwards.
     */
    RemoteViews views;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {

        // Created lazily on first use, then reused by every setItem call on this instance.
        if (mTaskExecutor == null){
            mTaskExecutor = new APITaskExecutor(context, this);
        }


        final int N = appWidgetIds.length;

        // Kept in fields because setItem and AsyncGetImageTask read mContext and mAppWidgetManager
        // after onUpdate returns.
        mAppWidgetManager = appWidgetManager;
        mContext = context;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++)
        {
            int appWidgetId = appWidgetIds[i];

            // Create an Intent to launch homeactivity link to iconImageView
            Intent homeIntent = new Intent(context, HomeActivity.class);
            // Home, scan and search all use request code 0, but their intents name different
            // activities, so each yields its own PendingIntent.
            PendingIntent homePendingIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);

            // Create an intent for barcode/scan pending intent
            Intent scanIntent = new Intent(context, ScanActivityEula.class);
            PendingIntent scanPendingIntent = PendingIntent.getActivity(context, 0, scanIntent, 0);

            // Create an intent for launching search history
            Intent searchIntent = new Intent(context, SearchActivityEula.class);
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent searchPendingIntent = PendingIntent.getActivity(context, 0, searchIntent, 0);

            // Runs once per widget id, so each pass re-queries History and closes the cursor
            // opened on the previous pass; the loop reads the newest cursor.
            setupDb(context);

            // Get the layout for the App Widget and attach the on-click listeners


            views = new RemoteViews(context.getPackageName(), R.layout.app_widget_extended);
            views.setOnClickPendingIntent(R.id.iconImageView, homePendingIntent);
            views.setOnClickPendingIntent(R.id.searchBarScanImageView, scanPendingIntent);

            views.setOnClickPendingIntent(R.id.keyword_entry_edittext, searchPendingIntent);

            // Get the first item in the list
            if (mCursor.moveToFirst()){
                setItem(mCursor, appWidgetId);

        // Connect next/prev to broadcast receiver
        final Intent next = new Intent(context, RedlaserAppWidgetExtProvider.class);
        next.setAction(NEXT_ACTION);
        // Next and prev share request code 0 but differ by action, so they stay two distinct
        // PendingIntents.
        final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, next, 0);
        views.setOnClickPendingIntent(R.id.nextTextView, nextPendingIntent);

        final Intent last = new Intent(context, RedlaserAppWidgetExtProvider.class);
        last.setAction(PREV_ACTION);
        final PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 0, last, 0);
        views.setOnClickPendingIntent(R.id.prevTextView, prevPendingIntent);

            }

            
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The base class dispatches the standard widget broadcasts, such as updates, to onUpdate;
        // the code below acts only on next and prev.
        super.onReceive(context, intent);

        // Each broadcast may reach a fresh provider instance
        if (mTaskExecutor == null){
            mTaskExecutor = new APITaskExecutor(context, this);
        }

        mContext = context;
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        final ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                RedlaserAppWidgetExtProvider.class.getName());
        final int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(thisAppWidget);
        // In a process where onUpdate has not run, setupDb opens the cursor before its first row,
        // so a first next lands on row 0.
        if (mCursor == null) setupDb(context);

        // The cursor is shared, so it moves one step per click and every widget shows that row.
        boolean moved = false;
        if (appWidgetIds.length > 0) {
            if (NEXT_ACTION.equals(intent.getAction())) {
                // The cursor steps once here, outside the per-widget loop. A failed step still
                // moves past the end or before the start: with three rows at position 2, next
                // returns false and leaves position 3, so no widget is redrawn, and a following
                // prev returns to position 2 and shows the last row again.
                moved = mCursor.moveToNext();
            } else if (PREV_ACTION.equals(intent.getAction())) {
                moved = mCursor.moveToPrevious();
            }
        }
        for (int i = 0; i < appWidgetIds.length; ++i){
            int appWidgetId = appWidgetIds[i];

                    // Next button was clicked
            if (intent.getAction().equals(NEXT_ACTION)) {

                Log.d(TAG, "Next was clicked");
                if (moved){

                    // A fresh RemoteViews per widget means setItem writes only the title,
                    // description and tap target, and the partial update keeps the buttons and
                    // listeners set in onUpdate.
                    views = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_extended);
                    setItem(mCursor, appWidgetId);
                    mAppWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }
                    
                    
            } else if (intent.getAction().equals(PREV_ACTION)) {
                Log.d(TAG, "Prev was clicked");
                if (moved){

            views = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_extended);
            setItem(mCursor, appWidgetId);
            mAppWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }
                
        }

        }

    }

    /**
     * Reads title, subtitle, imageurl, barcode and type from the current row, so the caller must
     * have the cursor on a valid row. Text goes straight into views; the image is fetched in the
     * background and arrives later as its own partial update.
     */
    private void setItem(Cursor c, int appWidgetId){

        String title = c.getString(c.getColumnIndex("title"));
        String subTitle = c.getString(c.getColumnIndex("subtitle"));
        String imgUrl = c.getString(c.getColumnIndex("imageurl"));
        String barcode = c.getString(mCursor.getColumnIndex("barcode"));
        int barcodeType = c.getInt(c.getColumnIndex("type"));

        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.description, subTitle);

        


        try {
            NetworkTaskParameters params = new NetworkTaskParameters();
            params.url = new URL(imgUrl);

            AsyncGetImageTask task = new AsyncGetImageTask(mContext, appWidgetId);
            AsyncTaskObject obj = new AsyncTaskObject(params, task);

            // Queued and executed at once, so one download starts per call; with several widgets,
            // one click starts one download per widget.
            mTaskExecutor.addAPICall(obj);
            mTaskExecutor.executeAPICalls();
        } catch (MalformedURLException e) {
            // A bad image URL only skips the image; the text and tap target below are still set.
            e.printStackTrace();
        }
        // Open the product details when the item is tapped
        Intent detailsIntent = new Intent(mContext, ProductDetailsActivity.class);
        detailsIntent.putExtra("barcode", barcode);
        detailsIntent.putExtra("barcode_type", barcodeType);
        detailsIntent.putExtra("new", false);
        detailsIntent.putExtra("do_update_date", false);
        // The widget id as request code keeps one PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT replaces its extras with the barcode now shown, so a tap opens the
        // current row rather than an earlier one.
        PendingIntent detailsPendingIntent = PendingIntent.getActivity(mContext, appWidgetId, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.item_layout, detailsPendingIntent);



    }

    /**
     * Looks up the list named History, creating it through addDefaultList when no such row exists,
     * then replaces the static cursor with that list's rows. The previous cursor is closed first,
     * so repeated calls leave only one open.
     */
    private void setupDb(Context context) {
        mDb = DatabaseHelper.getInstance(context).getReadableDatabase();

        Cursor c = null;

        c = mDb.rawQuery("SELECT * FROM lists WHERE name='History'", null);
        if (!c.moveToFirst()) {
            mHistoryListId = DatabaseHelper.getInstance(context).addDefaultList(null,
                    "History");
        } else {
            mHistoryListId = c.getInt(c.getColumnIndex("_id"));

        }
        c.close();

        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = DatabaseHelper.getInstance(context).getListCursor(mHistoryListId);
    }

    @Override
    public void onResponseReceived(Object result) {

    }

    @Override
    public void onLocationFailed() {

    }

    @Override
    public boolean isActive() {

        return mIsActive;
    }


    /**
     * Downloads one row's image and posts it only to the widget whose id was captured at
     * construction.
     */
    private class AsyncGetImageTask extends DownloadImageTask {
        private int mAppWidgetId;

        public AsyncGetImageTask(Context context, int appWidgetId) {
            super(context);
            mAppWidgetId = appWidgetId;
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap bm = (Bitmap) result;
            // A failed download yields null and leaves the widget's current image in place.
            if (result != null){
                // Holds only the bitmap, so the partial update leaves the title, description and
                // listeners untouched.
                views = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_extended);
                views.setImageViewBitmap(R.id.historyItemImageView, bm);
                mAppWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, views);
                super.onPostExecute(result);
            }
        }
    }


}
