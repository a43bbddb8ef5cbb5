/*
 * Lists the QR codes the user has created, read from the created_qr table newest first. From the
 * list the user can open one for re-encoding, delete one or all of them through a context menu, or
 * open the create dialog from either the options menu or the create layout. The cursor is opened
 * in onCreate by setupDb, reopened on every onResume and after each context-menu action by
 * requery, and closed in onDestroy. setupList adds the header and footer, attaches a fresh adapter
 * over the current cursor and restores the scroll position saved in onSaveInstanceState.
 * setupEmptyView switches between a get-started view and the list according to the adapter's row
 * count.
 */
package com.ebay.redlaser.qrcode;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

/**
 * An activity for managing saved QR codes
 *
 */
public class QRCodesActivity extends BaseActionBarActivity
{
    /**
     * Readable database from the shared DatabaseHelper instance, kept so that requery can rerun
     * the query.
     */
    private SQLiteDatabase mDb = null;
    /**
     * Held per instance, so each activity owns its own cursor. requery closes the current cursor
     * before opening a new one, and onDestroy closes whichever is current.
     */
    private Cursor mCursor = null;

    /**
     * Null until the first setupList; requery replaces the adapter only once this is non-null.
     */
    private QRListAdapter mAdapter = null;
    private ListView mListView;
    private LinearLayout mCreateQRLayout;

    /**
     * Row ID of the long-pressed item, set in onCreateContextMenu and read when a delete option is
     * chosen.
     */
    private int mSelectedListItem;
    private View mListHeaderView;
    private View mListFooterView;
    /**
     * -1 means no saved position, so setupList leaves the scroll position alone.
     */
    private int listIndex = -1;
    private int listTop = 0;
    Menu mOptionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_builder);

        //find the list view
        mListView = (ListView)findViewById(R.id.list);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.preferences_decode_QR_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must run before onResume, whose requery closes mCursor and so needs it to be non-null.
        setupDb();

        if (savedInstanceState != null)
        {
            // The restored values are applied later, in setupList during onResume.
            listIndex = savedInstanceState.getInt("listIndex");
            listTop = savedInstanceState.getInt("listTop");
        }

        // register the list for a context menu
        registerForContextMenu(mListView);
        ViewServer.get(this).addWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mOptionsMenu = menu;

        // Remove Hide/show menu items
        menu.removeGroup(R.id.group_history_filled_list_hidden);
        menu.removeGroup(R.id.group_refresh);
        menu.removeGroup(R.id.group_history_filled_list_shown);

        // Remove the menu items for mainly MainView stuff
        menu.removeItem(R.id.menu_add_new_card);
        menu.removeItem(R.id.menu_add_new_merchant);
        menu.removeItem(R.id.menu_edit_loyalty_card);

        menu.removeGroup(R.id.group_deal_coupon);
        // Newer than Jelly Bean gets the red scan icon; older versions get the
        // white icon with text.
        MenuItem scanItem = menu.findItem(R.id.menu_scan);
        if (scanItem != null && this != null)
        {
            // A strict comparison: API levels above JELLY_BEAN get the red icon, and JELLY_BEAN
            // and below get the white icon with text.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                scanItem.setIcon(getResources().getDrawable(R.drawable.scan_red));
            }
            else
            {
                scanItem.setIcon(getResources().getDrawable(R.drawable.scan_with_text_white));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = false;
        switch(item.getItemId())
        {
            case R.id.menu_create_qr:
                // Shows the same dialog under the same tag as showBuilderDialog.
                DialogFragment dialogFragment = QRCreateDialogFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager(), "qrBuilderDialog");
                rv = true;
                break;

            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // I have to requery each time this is encountered, as new QR codes
        // may have been created in the meantime
        requery();

        // set up the list
        setupList();
        setupQRBuilderUI();
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Assumes the long-pressed view is a QRListItem; its row ID is kept for the delete action,
        // because the menu item arrives later.
        QRListItem qrItem = (QRListItem) info.targetView;
        mSelectedListItem = qrItem.mRowId;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.qr_home_context, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // only handle items from the QR list
        if (info.targetView.getClass().equals(QRListItem.class))
        {
            switch (item.getItemId())
            {
                case R.id.delete_item:
                    // delete the selected item
                    DatabaseHelper.getInstance(this).delete("created_qr", mSelectedListItem);
                    break;
                case R.id.delete_all:
                    // delete all items
                    DatabaseHelper.getInstance(this).deleteAll("created_qr");
                    break;
            }

            // I have to requery each time there is a change to get it to show up
            // in the list
            requery();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The cursor is opened in onCreate, so it is non-null by this point.
        mCursor.close();
        ViewServer.get(this).removeWindow(this);
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        try
        {
            // Saves the first visible position and its child's pixel offset; for example, position
            // 5 with top -20 restores row 5 scrolled up by 20px. Positions count the header.
            listIndex = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            // With no child views the offset is saved as 0.
            listTop = (v == null ? 0 : v.getTop());
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        outState.putInt("listIndex", listIndex);
        outState.putInt("listTop", listTop);

        super.onSaveInstanceState(outState);
    }

    private void setupEmptyView()
    {
        // find the views
        LinearLayout emptyView = (LinearLayout)findViewById(R.id.header_layout);
        TextView listTitle = (TextView)findViewById(R.id.qr_list_title);

        TextView headerListTitle = (TextView)mListHeaderView.findViewById(R.id.qr_list_title);

        if (mListHeaderView == null)
        {
            mListHeaderView = LayoutInflater.from(QRCodesActivity.this).inflate(R.layout.qrcode_builder_header, null);
        }

        // If any of the three views is missing, visibility and titles are left unchanged.
        if (emptyView != null && listTitle != null && headerListTitle != null)
        {
            // if there aren't any items, set it to default state
            if (mAdapter.getCount() == 0)
            {
                emptyView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                listTitle.setText(R.string.get_started);
                headerListTitle.setText(R.string.get_started);
            }
            else
            {
                emptyView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                listTitle.setText(R.string.qr_previously_created);
                headerListTitle.setText(R.string.qr_previously_created);
            }
        }
    }
    private void setupDb()
    {
        // setup db
        mDb = DatabaseHelper.getInstance(this).getReadableDatabase();
        String query = "SELECT * FROM created_qr ORDER BY created_qr.added DESC";

        // Ordered by the added column, descending, so the newest entries come first.
        mCursor = mDb.rawQuery(query, null);
    }

    private void requery()
    {
        // requery database for changes during list display time
        mCursor.close();
        String query = "SELECT * FROM created_qr ORDER BY created_qr.added DESC";

        // Reruns the same query, so the new cursor reflects inserts and deletes made since the
        // last one.
        mCursor = mDb.rawQuery(query, null);

        if (mAdapter != null)
        {
            mAdapter = new QRListAdapter(this, mCursor, true);
            mListView.setAdapter(mAdapter);
            setupEmptyView();
        }
    }

    private void setupList()
    {
        // set up mListView
        ListView list = mListView;

        // The header and footer are added only when the list has neither, so repeated resumes do
        // not stack duplicates; passing false makes them unselectable.
        if ((list.getFooterViewsCount() == 0) && (list.getHeaderViewsCount() == 0))
        {
            mListFooterView = LayoutInflater.from(this).inflate(R.layout.splitactionbar_view_footer, null);
            list.addFooterView(mListFooterView, null, false);

            mListHeaderView = LayoutInflater.from(this).inflate(R.layout.qrcode_builder_header, null);
            list.addHeaderView(mListHeaderView, null, false);
        }

        mAdapter = new QRListAdapter(this, mCursor, true);

        // SET UP the empty View
        setupEmptyView();

        // Set up list adapter, and any needed info
        list.setAdapter(mAdapter);

        // list on click
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // position 0 is the list header
                if (position != 0)
                {
                    // The header takes position 0, so cursor rows are offset by one; for example,
                    // a tap at position 3 reads cursor row 2.
                    mCursor.moveToPosition(position - 1);
                    String data = mCursor.getString(mCursor.getColumnIndex("barcode"));
                    // Opens the encoder with the stored barcode text as plain-text data, under the
                    // app's custom ENCODE action.
                    Intent qr = new Intent(QRCodesActivity.this, QRCodeEncodeActivity.class);
                    qr.setAction("com.ebay.redlaser.ENCODE");
                    qr.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                    qr.putExtra("ENCODE_DATA", data);
                    startActivity(qr);
                }
            }
        });

        // if we have a saved index then use that
        if (listIndex != -1)
        {
            // Reapplied every time the list is set up, using the index and offset from the last
            // saved state.
            mListView.setSelectionFromTop(listIndex, listTop);
        }
    }

    private void setupQRBuilderUI()
    {
        mCreateQRLayout = (LinearLayout)findViewById(R.id.create_qr_layout);
        mCreateQRLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap records a tracking event first, then opens the create dialog.
                TrackingUtils.TrackingEvent ev = (new TrackingUtils(QRCodesActivity.this)).new TrackingEvent();
                ev.eventType = "ANDR.TAPPED_CREATE_QR_TEXT";
                TrackingService.trackEvent(ev);

                showBuilderDialog();
            }
        });
    }

    private void showBuilderDialog()
    {
        SherlockDialogFragment dialogFragment = QRCreateDialogFragment.newInstance();
        dialogFragment.show(getSupportFragmentManager(), "qrBuilderDialog");
    }
}
