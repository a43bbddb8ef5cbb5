/*
 * Shows the items of one named list from the local database as a date-separated, multi-select
 * list, where a tap opens the product or QR screen and the menus offer share, delete and
 * add-to-list actions. onCreate reads the list name and id from its arguments and saved state,
 * then setupDb opens a readable database and the list cursor. Each onResume requeries the cursor,
 * rebuilds the list view and adapter, and then restores the action mode and selection, in that
 * order. A local "intent_list_db_update" broadcast, registered in onActivityCreated and
 * unregistered in onDetach, triggers a requery. The action mode state is kept as a mode-name
 * string, shared by the ActionModeListener callbacks, the item click handler and
 * onSaveInstanceState.
 */
package com.ebay.redlaser.list;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.history.HistoryItemLayout;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.qrcode.QRCodeActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.uicomponents.ActionModeListener;
import com.ebay.redlaser.uicomponents.DateSeparatedProductListAdapter;
import com.ebay.redlaser.uicomponents.DeleteActionMode;
import com.ebay.redlaser.uicomponents.DeleteFromListActionMode;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.ShareUtils;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.util.ArrayList;

/**
 * Historical Item List View
 *
 */
public class ListFragment extends SherlockFragment implements ActionModeListener, IAPITaskExecutor, ShareUtils.Callback {
    private static final String TAG = ListFragment.class.getSimpleName();
    private View mView;
    private SQLiteDatabase mDb;
    private ListView mListView;
    private LayoutInflater mInflater;
    private DateSeparatedProductListAdapter mAdapter;
    private Cursor mCursor;
    private ActionMode mActionMode;
    private DeleteActionMode mDeleteActionMode;
    /**
     * Identifiers compared with mModeName; "none" also serves as the initial value of mModeName.
     */
    private static final String ACTION_MODE_DELETE = "delete";
    private static final String ACTION_MODE_NONE = "none";
    private Menu mOptionsMenu;
    private MenuItem mShareMenu;
    private ImageWorker mImageWorker;
    private HistoryItemLayout mContextHeader;
    private String mListName;
    private long mListId = -1;
    /**
     * Set to the identifier passed to onActionModeCreate, and reset to "none" by
     * onActionModeDestroy; the click handler uses it to decide between opening and toggling an
     * item.
     */
    private String mModeName = "none";
    /**
     * Selected adapter positions, saved in onSaveInstanceState and re-selected by setupActionMode;
     * set to null once an action mode is destroyed, so later setups re-select nothing.
     */
    private int[] mSelectedItemsPositions = new int[0];
    /**
     * A value of -1 means there is no saved scroll position, so setupListView skips the scroll
     * restore.
     */
    private int listIndex = -1;
    private int listTop = 0;

    //to handle sharing
    private APITaskExecutor mTaskExecutor;
    /**
     * True only between onResume and onPause; onShareFinish re-enables the share menu only while
     * this is true.
     */
    private boolean mIsActive = false;
    /**
     * Static, so the dialog reference is shared by all instances until hideAddToListDialog clears
     * it.
     */
    private static SherlockDialogFragment mDialogFragment;

    private BroadcastReceiver mDbUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //requery the list
            if (intent.getAction().equals("intent_list_db_update")) {

                // requery returns early when the database is closed or the fragment is detached,
                // so a late broadcast does nothing.
                requery();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mTaskExecutor = new APITaskExecutor(getActivity(), this);
        Bundle b = getArguments();
        if(b !=null) {
            mListName = b.getString("listName");
            // getLong returns 0 when the key is absent; setupDb later replaces this id when a list
            // row with mListName exists.
            mListId = b.getLong("listId");
        }
        //Restore action mode and selected items
        if(savedInstanceState != null) {
            mModeName = savedInstanceState.getString("actionMode");
            // Either value may be null when the saved bundle lacks it; setupActionMode checks
            // mModeName, and both selection loops check the array.
            mSelectedItemsPositions = (int[]) savedInstanceState.getSerializable("selectedItems");
        }
        final ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mListName);

        RedLaserApplication as = (RedLaserApplication) getActivity().getApplication();
        mImageWorker = as.getImageWorker();

        // Must run after mListName is read, because setupDb looks up the list id by that name.
        setupDb();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Scroll values are only read here; they are applied at the end of setupListView during
        // onResume.
        mView = inflater.inflate(R.layout.list_fragment_view, container, false);

        //restore the position in list
        if(savedInstanceState != null) {
            listIndex = savedInstanceState.getInt("listIndex");
            listTop = savedInstanceState.getInt("listTop");
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //register to update the list
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDbUpdateReceiver,
                new IntentFilter("intent_list_db_update"));
    }

    @Override
    public void onResume() {

        super.onResume();

        // requery needs mView from onCreateView for its empty view, and setupActionMode needs the
        // adapter that setupListView creates, so these three calls keep this order.
        mIsActive = true;
        //refresh the data
        requery();
        //setup list  view
        setupListView();
        //setup action mode
        setupActionMode();

        this.registerForContextMenu(mListView);

        // Re-enables sharing that onOptionsItemSelected may have disabled while a share was
        // running.
        if (mShareMenu != null) {
            mShareMenu.setEnabled(true);
        }
    }

    //contextual menu methods
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)	{

        super.onCreateContextMenu(menu, v, menuInfo);

        LayoutInflater li = LayoutInflater.from(getSherlockActivity());
        // Rows in this list are HistoryItemLayout views, so the long-pressed row is cast to read
        // its item.
        HistoryItemLayout item = (HistoryItemLayout)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;

        // One header view is reused for every context menu; it is detached from its previous
        // parent first, because a view can have only one parent.
        if(mContextHeader == null){
            mContextHeader = new HistoryItemLayout(getActivity(), li, mImageWorker);
        }
        else if (mContextHeader.getParent() != null) {
            ((ViewGroup)mContextHeader.getParent()).removeView(mContextHeader);
        }
        mContextHeader.setHistoryItem(item.getHistoryItem());
        menu.setHeaderView(mContextHeader);

        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.listcontext, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)	{

        //Prepare information about the historyItem that was clicked
        boolean retValue = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        HistoryItemLayout itemLayout = (HistoryItemLayout)info.targetView;
        // Single-element arrays, because shareItem takes arrays of titles and barcodes, as it does
        // when sharing the whole list.
        String[] itemTitle = new String[] {itemLayout.getHistoryItem().getTitle()};
        String[] itemBarcode = new String[] {itemLayout.getHistoryItem().getBarcode()};

        //Match up menu item ids with actions to be performed
        switch (item.getItemId()) {
        case R.id.open_context_menu_id:
            loadProduct(itemLayout);
            break;

        case R.id.share_link_context_menu_id:
            //Share this barcode
            ShareUtils.shareItem(getActivity(), this, mTaskExecutor, itemTitle, itemBarcode, "single", null);
            break;

        case R.id.delete_context_menu_id:
            //Delete the barcode from the list
            DatabaseHelper dh = DatabaseHelper.getInstance(getActivity());
            // Removes the item's row id from this list only; requery then reloads the cursor so
            // the row disappears.
            dh.deleteItemFromList(mListId, itemLayout.getHistoryItem().getDbRowId());
            requery();
            break;

        default:
            retValue = super.onContextItemSelected(item);
            break;
        }

        return retValue;
    }

    @Override
    public void onPause() {

        super.onPause();
        mIsActive = false;
        // The executor is torn down on every pause, so share tasks do not outlive the visible
        // fragment.
        mTaskExecutor.destroyTaskExecutor();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The child's top is the pixel offset of the first visible row; for example, a row
        // scrolled 30px above the top gives -30, which setSelectionFromTop restores. An empty list
        // has no child, so the offset becomes 0.
        try {
            listIndex = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            listTop = (v == null) ? 0 : v.getTop();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        outState.putInt("listIndex", listIndex);
        outState.putInt("listTop", listTop);
        outState.putString("actionMode", mModeName);
        // Captures the current selection from the adapter rather than the restored array, so
        // selections made since the last resume are kept.
        mSelectedItemsPositions = mAdapter.getSelectedPositions();
        outState.putSerializable("selectedItems", mSelectedItemsPositions);

        super.onSaveInstanceState(outState);
    }

    //options menu methods
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The menu is kept so setOptionsMenuItems can toggle its groups again after every requery.
        mOptionsMenu = menu;
        mShareMenu = menu.findItem(R.id.menu_share);
        // Removes options that the host activity's menu adds but this list screen does not use.
        menu.removeItem(R.id.menu_create_qr);
        menu.removeItem(R.id.menu_refresh);
        menu.removeItem(R.id.menu_settings);
        menu.removeItem(R.id.menu_rate);
        menu.removeGroup(R.id.group_loyalty_cards);
        menu.removeGroup(R.id.group_deal_coupon);
        menu.removeItem(R.id.menu_lists);
        setOptionsMenuItems();

        //set the scan icon to red
        if (menu.getItem(0) != null) {
            menu.getItem(0).setIcon(R.drawable.scan_red);
        }
    }

    /**
     * Sets up the options menu items that aren't always there based on the conditions of the list
     */
    private void setOptionsMenuItems() {

        // Before onPrepareOptionsMenu has run there is no menu to change, even though requery
        // calls this method.
        if (mOptionsMenu == null) {
            return;
        }
        //make sure we have a valid db
        if (getActivity() != null && (mDb == null || !mDb.isOpen())) {

            mDb = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
        }

        //make sure we have a valid cursor
        if (mCursor == null || mCursor.isClosed()) {
            mCursor = DatabaseHelper.getInstance(getActivity()).getListCursor(mListId);
        }

        // moveToFirst fails only on an empty cursor; in that case the group of options that need a
        // non-empty list is hidden.
        if (!mCursor.moveToFirst()) {
            mOptionsMenu.setGroupVisible(R.id.group_history_filled_list_hidden, false);
        }
        else {
            mOptionsMenu.setGroupVisible(R.id.group_history_filled_list_hidden, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case R.id.menu_addtolist:
            TrackingUtils.TrackingEvent trackEvent = new TrackingUtils(getActivity()).new TrackingEvent();
            trackEvent.eventType = "ANDR.TAPPED_ADD_ITEM";
            TrackingService.trackEvent(trackEvent);
            showAddToListDialog();
            break;

        case R.id.menu_share:

            //share the whole list
            mShareMenu.setEnabled(false);
            ShareUtils.ShareData shareData = ShareUtils.generateShareData(getSherlockActivity(), mListName);
            ShareUtils.shareItem(getSherlockActivity(), this, mTaskExecutor, shareData.titles, shareData.barcodes,
                    "list", mListName);
            break;

        case R.id.menu_delete:
            //start the action mode
            mDeleteActionMode = new DeleteFromListActionMode(getActivity(), mAdapter, this, mListId);
            mActionMode = getSherlockActivity().startActionMode(mDeleteActionMode);
            // The title shows the selection count, for example "0 selected" when the mode starts.
            mActionMode.setTitle(mAdapter.getSelectedCount() + " " +
                    getResources().getString(R.string.selected));
            break;
        }
        // Returns the superclass result even for the cases handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {

        //stop listening to insertions into list db
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDbUpdateReceiver);
        super.onDetach();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The list cursor lives from setupDb until here; setOptionsMenuItems reopens it only if it
        // was closed.
        mCursor.close();
    }

    public void showAddToListDialog() {

        mDialogFragment = ListDialogFragment.getInstance();
        Bundle args = new Bundle();
        args.putInt("dialogType", ListDialogFragment.DIALOG_ADD_TO_LIST);
        // Tells the dialog which list the items should be added to.
        args.putString("searchIntoListName", mListName);
        mDialogFragment.setArguments(args);
        mDialogFragment.show(getActivity().getSupportFragmentManager(), "addToList");
    }

    public void hideAddToListDialog() {

        // A null dialog means nothing is showing, so the call does nothing; otherwise the dialog
        // is dismissed and the static reference is cleared.
        if (mDialogFragment != null && mDialogFragment.getDialog() != null) {
            mDialogFragment.getDialog().dismiss();
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    private void setupDb() {
        //connect to the db
        mDb = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
        //get the id of this list
        String[] columns = null;
        // Looks up the list id by name; if no row matches, mListId keeps the value from the
        // arguments, or -1 when there were none.
        String[] selectionArgs = new String[]{mListName};
        Cursor c = mDb.query("lists", columns, "name = ?", selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            // Read with getInt and widened to long, so ids outside the int range would not be
            // kept.
            mListId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();

        //get the data
        mCursor = DatabaseHelper.getInstance(getActivity()).getListCursor(mListId);
    }

    /**
     * Creates or switches to the selected action mode
     */
    private void setupActionMode() {

        // mModeName can be null after a restore from a bundle without "actionMode"; in that case
        // only the title refresh runs.
        if(mModeName != null) {
            int[] itemsPositions = mSelectedItemsPositions;

            // In "none" mode any running action mode is finished; in "delete" mode a new delete
            // action mode is started for this list.
            if (mModeName.equals(ACTION_MODE_NONE) && mActionMode != null) {
                mActionMode.finish();
            }
            else if (mModeName.equals(ACTION_MODE_DELETE)) {
                mActionMode = getSherlockActivity().startActionMode(new DeleteFromListActionMode(getActivity(), mAdapter, this, mListId));
            }

            // Re-selects the saved positions on the new adapter; the null guard covers the state
            // left by onActionModeDestroy.
            for(int i = 0; itemsPositions != null && i < itemsPositions.length; i++) {
                mAdapter.selectItem(itemsPositions[i]);
            }

            mAdapter.notifyDataSetChanged();
        }

        updateActionModeView();
    }

    /**
     * Requery the list
     */
    public void requery() {
        // Skips the refresh when the fragment is detached or the database is closed, for example
        // when a broadcast arrives after teardown.
        if (mDb == null || !mDb.isOpen() || getActivity() == null) {
            return;
        }
        // Re-runs the cursor's query in place, so the adapter, which holds this same cursor, sees
        // the changed rows.
        mCursor.requery();
        setupEmptyView();
        setOptionsMenuItems();
    }

    /**
     * Turns checkable mode on or off for the current action mode and restores the selected items
     */
    private void setupActionModeView() {

        //leaving action mode clears the selection
        if (mModeName.equals(ACTION_MODE_NONE)) {
            // Leaving an action mode clears every selection before turning checkboxes off.
            mAdapter.clearAll();
            mAdapter.setCheckableMode(false);
        }
        else {
            mAdapter.setCheckableMode(true);
        }

        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Re-selects saved positions; after onActionModeDestroy the array is null, so nothing is
        // re-selected.
        if(mSelectedItemsPositions != null) {
            for(int i = 0; i < mSelectedItemsPositions.length; i++) {
                mAdapter.selectItem(mSelectedItemsPositions[i]);
            }
        }
    }

    /**
     * Sets up the listview that contains the historical list info
     */
    private void setupListView() {

        //set the listview
        mListView = (ListView) mView.findViewById(R.id.list);
        //don't let the item views take over the listview, this way the listview is the one with the onItemClick behavior
        mListView.setItemsCanFocus(false);
        //we allow multiple items to be selected not just one
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Create the adapter over the list cursor
        mAdapter = new DateSeparatedProductListAdapter(getActivity(), mCursor);

        // setupListView runs on every resume, so each resume builds a new adapter over the same
        // cursor.
        mInflater = LayoutInflater.from(getActivity());
        //add a dummy footer view for a nice layout where the last item isnt at the bottom
        View focuslessView = mInflater.inflate(R.layout.history_item_spacer, null);
        // The empty listener makes the spacer clickable, so the spacer handles its own taps.
        focuslessView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //add the fake footer view before the adapter
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(focuslessView);
        }

        //set the adapter
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                HistoryItemLayout item = (HistoryItemLayout) v;
                // Outside an action mode a tap opens the item; inside one it toggles the row's
                // selection and refreshes the count in the title.
                if (mModeName.equals(ACTION_MODE_NONE)) {
                    loadProduct(item);
                }
                else {
                    mAdapter.toggleItem(position);
                    updateActionModeView();
                }
            }
        });

        //if the list is empty, setup the empty state
        setupEmptyView();

        //scroll back to position upon creation
        if (listIndex != -1) {
            //Scrolls to first row with the top of that row being at the specified pixel offset from the top of the list
            mListView.setSelectionFromTop (listIndex, listTop);
        }
    }

    private void setupEmptyView() {
        //retrieve the empty view from the layout
        View emptyView = mView.findViewById(R.id.empty_view);
        //show the empty view only when the list has no items
        if (mCursor.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }
        // The add banner belongs to the activity layout, not to this fragment's view, so it is
        // found through the activity.
        LinearLayout emptyBanner = (LinearLayout)getActivity().findViewById(R.id.add_list_layout);
        emptyBanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TrackingUtils.TrackingEvent trackEvent = new TrackingUtils(getActivity()).new TrackingEvent();
                trackEvent.eventType = "ANDR.TAPPED_ADD_ITEM";
                TrackingService.trackEvent(trackEvent);

                showAddToListDialog();
            }
        });
    }

    /**
     * Processes a QR code
     * @param barcode the qr code
     */
    private void processQRCode(String barcode) {

        Intent i = new Intent(getActivity(), QRCodeActivity.class);
        i.putExtra(QRCodeActivity.QRString, barcode);
        startActivity(i);
    }


    /**
     * Opens the QR code screen or the product details activity for the item that was clicked
     * @param item the layout view of the product that was clicked
     */
    private void loadProduct(HistoryItemLayout item) {

        // Items with barcode type 16 go to the QR screen with their barcode text; all other types
        // open product details.
        if (item.getHistoryItem().getBarcodeType() == 16) {
            //Process the QR code
            processQRCode(item.getHistoryItem().getBarcode());
        }
        else {

            Log.d(TAG, "Loading Product");

            Intent intent = new Intent(ListFragment.this.getActivity(),
                    ProductDetailsActivity.class);
            intent.putExtra("barcode", item.getHistoryItem().getBarcode());
            intent.putExtra("barcode_type", item.getHistoryItem().getBarcodeType());

            // Marks the product as an existing entry and asks the details screen not to update its
            // date.
            intent.putExtra("new", false);
            intent.putExtra("do_update_date", false);

            startActivity(intent);
            // The result carries the same intent that was used to start the details screen.
            this.getActivity().setResult(android.app.Activity.RESULT_OK, intent);
        }
    }

    /**
     * Updates the title and the select/clear all option of the action mode
     */
    private void updateActionModeView() {

        // Both refreshes are skipped when no action mode is active.
        if (mActionMode != null) {
            mActionMode.setTitle(mAdapter.getSelectedCount() + " " +
                    getResources().getString(R.string.selected));
        }

        if (mDeleteActionMode != null) {
            mDeleteActionMode.setSelectClearAllOption();
        }
    }

    @Override
    public void onResponseReceived(Object result) {
        // share responses are not handled here
    }

    @Override
    public void onLocationFailed() {
    }

    @Override
    public void onShareFinish() {
        // When the fragment is paused, the share menu is left disabled until onResume re-enables
        // it.
        if (isActive()) {
            mShareMenu.setEnabled(true);
        }
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Alerts the user to why their request to add a QR Code has been rejected
     */
    public void showRejectAddQRCodeToListDialog(Context c) {
        if (c != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);

            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.reject_add_qr_code_to_list_dialog_message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Clears the adding-QR flag only when the host is ListActivity, so other hosts
                    // are unaffected.
                    if (getActivity() != null && getActivity().getClass().equals(ListActivity.class)) {
                        ListActivity.setIsAddingQR(false);
                    }
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Adapter holding the options of the add to list dialog
     *
     */
    static class AddToListDialogAdapter extends ArrayAdapter<String> {

        /**
         * The same list object is given to the ArrayAdapter, so setItems changes what the adapter
         * shows.
         */
        private ArrayList<String> items;

        public AddToListDialogAdapter(Context context, int textViewResourceId, ArrayList<String> items) {

            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Replaces the options; for example, hasItemsToAdd true gives [history, scan], and false
         * gives only [scan].
         */
        public void setItems(boolean hasItemsToAdd, String addFromHistoryString, String addFromScanString) {

            items.clear();

            if (hasItemsToAdd) {
                items.add(addFromHistoryString);
                items.add(addFromScanString);
            }
            else {
                items.add(addFromScanString);
            }
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }
    }

    @Override
    public void onActionModeCreate(String identifier) {
        // Records the active mode and switches the adapter into checkable mode.
        mModeName = identifier;
        setupActionModeView();
    }

    @Override
    public void onActionModeDestroy(String identifier) {
        mModeName = ACTION_MODE_NONE;
        // Drops the saved selection so that setupActionModeView and the next resume select
        // nothing.
        mSelectedItemsPositions = null;
        setupActionModeView();
    }

    @Override
    public void onActionModeUpdate(String identifier) {
        updateActionModeView();
    }
}
