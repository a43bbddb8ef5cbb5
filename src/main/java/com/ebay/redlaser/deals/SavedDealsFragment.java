package com.ebay.redlaser.deals;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.loyaltycards.LoyaltyCardsHomeActivity;
import com.ebay.redlaser.loyaltycards.Merchant;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.uicomponents.ActionModeListener;
import com.ebay.redlaser.uicomponents.DeleteFromTableActionMode;
import com.ebay.redlaser.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment for the saved deals
 */
public class SavedDealsFragment extends SherlockFragment implements ActionModeListener{
	
    private static final String ACTION_MODE_DELETE = "delete";
    private static final String ACTION_MODE_NONE = "none";
	private static final String TAG = "SavedDealsFragment";
	
	private View mView;
    private ListView mList;
    private ImageWorker mImageWorker;
    private Cursor mCursor;
    private DeleteFromTableActionMode mDeleteActionMode;
    private SQLiteDatabase mDb;
    private View mContextHeader;
    private TextView mEmptyView;
    private SavedDealsAdapter mAdapter;
    private String mModeName = ACTION_MODE_NONE;
    private ActionMode mActionMode;
    /**
     * List positions with headers counted, kept across recreation and re-selected in
     * setupActionModeView.
     */
    private int[] mSelectedItemsPositions;
    ArrayList<Merchant> mMerchants;
    private View mBottomMarginView;
	/*
	======================================================================
	Fragment handlers
	======================================================================
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		  
        RedLaserApplication app = (RedLaserApplication) getActivity().getApplication();
        mImageWorker = app.getImageWorker();  
        
        if (savedInstanceState != null) {
            // getString returns null when the key is absent, which setupActionMode allows for.
            mModeName = savedInstanceState.getString("actionMode");
            mSelectedItemsPositions = (int[]) savedInstanceState.getSerializable("selectedItems");
        }

        // Must run before onResume, which rebuilds mCursor.
        setupDb();
		
        // register this window with the view server
        ViewServer.get(getActivity()).addWindow(getActivity());
        
        setHasOptionsMenu(true);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    mView = inflater.inflate(R.layout.saved_deals_view, container, false);

	    return mView;
	}

	@Override
	public void onResume(){
	    super.onResume();
	    // Rebuilds the query in setupDb, so the expiry cutoff is computed again here.
	    mCursor.close();
	    setupDb();
	    setupList();
	    // A running delete mode still holds the old adapter, whose cursor was just closed.
	    if (mDeleteActionMode != null) {
	        mDeleteActionMode.setCheckableAdapter(mAdapter);
	    }
	    setupActionMode();
	    
	   // mark this window as focused in the view server
	    ViewServer.get(getActivity()).setFocusedWindow(getActivity());
	}

	/** dynamically populates the ActionBar overflow menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clears the menu first so that rebuilding it never duplicates items. This also drops any
        // items already in the menu.
        menu.clear();
        inflater.inflate(R.menu.saveddeals_options, menu);
        
        // if they have no deals, don't show the delete option
        if(mCursor.getCount() == 0)
            menu.removeItem(R.id.menu_delete);
        
    };
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch(item.getItemId()){
	    case R.id.menu_delete:
            // Deletion runs through DeleteFromTableActionMode on the saved_deals table. It reports
            // back through the ActionModeListener callbacks below.
            mDeleteActionMode = new DeleteFromTableActionMode(getActivity(), mAdapter, this, "saved_deals");
            mActionMode = getSherlockActivity().startActionMode(mDeleteActionMode);
	        break;
	    case R.id.menu_loyalty_cards:
            Log.d(TAG, "selected loyalty cards");
            Intent loyaltyCardsIntent = new Intent(getActivity(), LoyaltyCardsHomeActivity.class);
            this.startActivity(loyaltyCardsIntent);
	        break;
	    }
	        
	    // Handled items still fall through to super.
	    return super.onOptionsItemSelected(item);
	}

	/** dynamically populates the deal item long-press popup menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    // The cast assumes the long-pressed row is a DealItemLayout.
	    DealItemLayout selected = (DealItemLayout)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;
	    long expDate = selected.getDealItem().getExpDate();
	    
	    // reuse the header if possible so we don't have to inflate it every time
        if(mContextHeader == null)
            mContextHeader = getActivity().getLayoutInflater().inflate(R.layout.deal_item_header, null);
        // if the header already has a parent (i.e. the activity) then remove it
        else if(mContextHeader.getParent()!= null)
            ((ViewGroup)mContextHeader.getParent()).removeView(mContextHeader);
	    
	    // populate the header with info relevant to the long-pressed item
	    DealObject deal = selected.getDealItem();
	    TextView title = (TextView)mContextHeader.findViewById(R.id.title);
        TextView merchant = (TextView)mContextHeader.findViewById(R.id.merchant);
        TextView expDateView = (TextView)mContextHeader.findViewById(R.id.exp_date);
        ImageView image = (ImageView)mContextHeader.findViewById(R.id.image);

        title.setText(deal.getTitle());
        merchant.setText(deal.getMerchant());
        
        // not all saved deals have a valid expiration date
        if (deal.getExpDate() != Long.MAX_VALUE){
            // Long.MAX_VALUE never counts as expired, so such deals sort last among the current
            // ones.
            expDateView.setText(getExpDateText(deal.getExpDate()));
        }
        else{
            expDateView.setText("");
        }

        ImageUtils.setImage(mImageWorker, getActivity(), deal.getImgUrl(), image);
	    
	    // A view can have only one parent, so the reused header is detached above before it is
	    // attached here again.
	    menu.setHeaderView(mContextHeader);
	    
	    android.view.MenuInflater inflater = getActivity().getMenuInflater();
	    // Same cutoff as the adapter: now plus EST's raw offset.
	    if(expDate >= System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset())
	        // inflate context menu appropriate for unexpired deals
	        inflater.inflate(R.menu.saveddeals_context, menu);
	    else
	        // inflate context menu appropriate for expired deals
	        inflater.inflate(R.menu.saveddeals_expired_context, menu);

        setHasOptionsMenu(true);
	}
	
    /** creates the text indicating the expiration date of the deal */
	private String getExpDateText(long dateMs){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // SimpleDateFormat formats in the device zone. Subtracting the zone's standard offset
        // gives the UTC calendar date instead. Example: on a UTC-5 device ZONE_OFFSET is
        // -18,000,000. A value at 00:00 UTC would show locally as 19:00 on the previous day;
        // shifted forward five hours, it formats as its own day. ZONE_OFFSET leaves out daylight
        // saving.
        String dateString = dateFormat.format(new Date(dateMs - calendar.get(Calendar.ZONE_OFFSET)));
	    
        String expiresWord = getActivity().getResources().getString(R.string.expires);
        
	    return "(" +  expiresWord + " " + dateString + ")";
	}
	
    /** handles clicks to menu items in the deal item popup menu */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        DealItemLayout selected;
        DealObject deal;
        // Needs an exact class match. Any other row skips the switch but is still requeried.
        if(info.targetView.getClass().equals(DealItemLayout.class)){
            // get the deal object from the selected item
            selected = (DealItemLayout)info.targetView;
            deal = selected.getDealItem();

            switch(item.getItemId()){
            case R.id.context_menu_open:
                // create intent for the associated deal info screen and start it
                showDealDetails(deal);
                break;
            case R.id.context_menu_delete:
                // remove the deal from the database
                deleteDeal(deal);
                break;
            }
        }
        
        // refresh the list (e.g. in case an item has been removed)
        mCursor.requery();

        return true;
    }
    
    /*
    ======================================================================
    UI methods
    ======================================================================
     */
    
    @Override
    public void onSaveInstanceState(Bundle outState){
        outState.putString("actionMode", mModeName);
        if (mAdapter  != null) {
            // Positions count headers. An int[] is Serializable, so it fits in the bundle.
            mSelectedItemsPositions = mAdapter.getSelectedPositions();
            outState.putSerializable("selectedItems", mSelectedItemsPositions);
        }
        super.onSaveInstanceState(outState);
    }

    private void setupActionMode(){
        //If the mode is none, finish the current action mode (if exists)
        if (mModeName != null) {
            // A null mode name leaves any running action mode alone.
            if (mModeName.equals(ACTION_MODE_NONE) && mActionMode != null) {
                mActionMode.finish();
            } else if (mModeName.equals(ACTION_MODE_DELETE) && mActionMode == null) {
                mDeleteActionMode = new DeleteFromTableActionMode(getActivity(), mAdapter, this, "saved_deals");
                mActionMode = getSherlockActivity().startActionMode(mDeleteActionMode);
            }
        }
        
        //Ensure the view is proper for the current mode
        updateActionModeView();
    }

	private void deleteDeal(DealObject deal){
		// The deal is identified by title and merchant rather than row id.
		DatabaseHelper.getInstance(getActivity()).deleteSavedDeal(getActivity(), deal.getTitle(), deal.getMerchant());
		mCursor.requery();
		setupEmptyView();
	}
	
    /** opens the database and creates a cursor over the table */
	private void setupDb(){
	    mDb = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
        // query the deal list, listing active deals first
        String query = "SELECT * FROM (SELECT * FROM saved_deals WHERE expiration_date>='" + (System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset()) + "' ORDER BY expiration_date ASC, merchant) AS a " +
                            "UNION ALL " +
                            "SELECT * FROM (SELECT * FROM saved_deals WHERE expiration_date<'" + (System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset()) + "' ORDER BY expiration_date ASC, merchant) AS b";
        // UNION ALL of two separately sorted halves puts unexpired deals (expiration_date at or
        // after the cutoff) before expired ones. SavedDealsAdapter relies on this order to place
        // its headers. The cutoff is now plus EST's raw offset and is written into the SQL text,
        // so it is fixed when this runs.
        mCursor = mDb.rawQuery(query, null);
	}

    /** configures the deal list */
	private void setupList(){
		mList = (ListView) mView.findViewById(R.id.list);
		mList.setItemsCanFocus(false);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
		    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	            // clicking on an item shows the deal details screen unless
	            // we're in deletion mode, in which case it selects/deselects it
			    
				DealItemLayout item = (DealItemLayout)v;
				DealObject deal = item.getDealItem();
				long expDate = deal.getExpDate();
	    		// In normal mode only unexpired deals open; tapping an expired one does nothing.
	    		// In action mode the tap toggles the row by its list position.
	    		if (mModeName.equals(ACTION_MODE_NONE)) {
    	        if(expDate >= System.currentTimeMillis() + TimeZone.getTimeZone("EST").getRawOffset()){

    	            // notify tracking service	            
    	            TrackingUtils.TrackingEvent e = new TrackingUtils(getActivity()).new TrackingEvent();
    	            e.eventType = "ANDR.DL_SVD_DL_T";
    	            e.addEventData("m_name", deal.getMerchant());
    	            e.addEventData("url", deal.getLink());
    	            e.addEventData("DealID", deal.getId());
    	            TrackingService.trackEvent(e);					
				
                    showDealDetails(deal);
    	        }
	    		}else {
	    		    mAdapter.toggleItem(position);
	    		    updateActionModeView();
	    		}
		    }
		});
		
        // onResume calls setupList each time, and this check keeps the list to one footer. The
        // footer is added before setAdapter, which ListView required for footers on older platform
        // versions.
        if (mList.getFooterViewsCount() == 0) {
            // footer view inflated to hide the last deal from beneath the ActionBar
            View footer = getActivity().getLayoutInflater().inflate(R.layout.splitactionbar_view_footer, null);
            // Passing false makes the footer unselectable, so it never reaches the click listener.
            mList.addFooterView(footer, null, false); 
        }		
		
	      // A new adapter is built on each resume and starts with no selection. Restored positions
	      // are reapplied in setupActionModeView.
	      mAdapter = new SavedDealsAdapter(getActivity(), mCursor);
		  mList.setAdapter(mAdapter);
		  
		  setupEmptyView();
		  
		  mBottomMarginView = mView.findViewById(R.id.portrait_bottom_margin);
		  
		  // The bottom margin is shown only in portrait.
		  if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            mBottomMarginView.setVisibility(View.VISIBLE);
        }
        else{
            mBottomMarginView.setVisibility(View.GONE);
        }
		  
		  // popup menu will be activated by long-press
		  registerForContextMenu(mList);
	}
	
    /** configures the view displayed when the deal list is empty */
	private void setupEmptyView(){
	    mEmptyView = (TextView)mView.findViewById(R.id.empty_saved_deals_text);
        if(mCursor.getCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);	        
	}

    /** opens the detail page for the selected deal */
	private void showDealDetails(DealObject deal){
	    Intent intent;
	    
        // launch the appropriate deal details screen
        if(deal.getSetName().equals("spotzot")){
            intent = new Intent(getActivity(), SpotzotActivity.class);
            intent.putExtra("url", deal.getLink());
            intent.putExtra("deal", deal);
            startActivity(intent);
        }
        else if(deal.getType()!=null && (deal.getType().equals("sale") || deal.getSetName().equals("openbox"))){
            intent = new Intent(getActivity(), LocalStoreDealActivity.class);
            intent.putExtra("dealObject", deal);
            intent.putExtra("partnerRef", "ANDR_SD");
            startActivity(intent);
        }
        else{
            intent = new Intent(getActivity(), DealActivity.class);
            intent.putExtra("deal_info", deal);
            intent.putExtra("partnerRef", "ANDR_SD");
            startActivity(intent);
        }
	}
	
    /** makes the deletion ActionBar visible and the overflow menu invisible */
	private void setupActionModeView(){
	    //Get the actionbar top margin view
	    View actionbarMarginTop = mView.findViewById(R.id.actionbar_margintop);
	    
        // Leaving action mode drops every selection before checkboxes are hidden.
        if (mModeName.equals(ACTION_MODE_NONE)) {
            //Clear the adapter 
            clearAllItems();
            
            //The list needs to reconfigure its item bindings, in order to update the listItemLayout accordingly
            mAdapter.setCheckableMode(false);
            
            //Re-register for context menus (e.g. long pressing and showing options)
            registerForContextMenu(mList);
            
            //Show the tab indicator for the deals activity
            ((DealsActivity)getActivity()).showTabIndicator();
            
            actionbarMarginTop.setVisibility(View.GONE);
        }else { //If the mode is something other than none, unregister ContextMenu and show the listItemLayout appropriately
            
            //Update the adapter to show checkboxes
            mAdapter.setCheckableMode(true);
            
            //UnRegister the ContextMenu, during contextual action mode this is not allowed
            unregisterForContextMenu(mList);
            
            //Hide tab indicator while in action mode
            ((DealsActivity)getActivity()).hideTabIndicator();
            
            actionbarMarginTop.setVisibility(View.VISIBLE);
        }
        //Refresh the data so that the above changes are applied
        mAdapter.notifyDataSetChanged();
        
        //If the selected items is not null and nonempty, we are possibly resuming.
        if (mSelectedItemsPositions != null) {
            for (int i=0; i < mSelectedItemsPositions.length; i++) {
                mAdapter.selectItem(mSelectedItemsPositions[i]);
            }
        }
    }
    
    private void clearAllItems() {
        mAdapter.clearAll();
        updateActionModeView();
    }

    private void updateActionModeView() {
        // Checkable mode follows whether an action mode object exists, not mModeName.
        if (mActionMode != null) {
            mAdapter.setCheckableMode(true);
            mActionMode.setTitle(mAdapter.getSelectedCount()+ " " + getResources().getString(R.string.selected));
            mDeleteActionMode.setSelectClearAllOption();
        } else {
            mAdapter.setCheckableMode(false);
        }
    }

    @Override
    public void onActionModeCreate(String actionMode) {
        mModeName = actionMode;
        setupActionModeView();
    }

    @Override
    public void onActionModeDestroy(String actionMode) {
        //Reset the fragment mode and selected items, then refresh the list view
        mModeName = ACTION_MODE_NONE;
        // Cleared so that setupActionModeView does not re-select old positions.
        mSelectedItemsPositions = null;
        mActionMode = null;
        setupActionModeView();
    }

    @Override
    public void onActionModeUpdate(String actionMode){
        //Update the actionModeView
        updateActionModeView();
        
        //Update the adapter, options menu and check the empty list view
        mCursor.requery();
        mAdapter.notifyDataSetChanged();
        setupEmptyView();
        getSherlockActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addWindow in onCreate.
        ViewServer.get(getActivity()).removeWindow(getActivity());
        mCursor.close();
    }
}
