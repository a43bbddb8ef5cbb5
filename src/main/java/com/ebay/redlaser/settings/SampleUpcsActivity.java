/*
 * Shows a hard-coded catalog of sample products with their UPCs in a sectioned list and lets the
 * user pick several of them inside a contextual action mode. setupList builds a
 * SampleUpcsArrayAdapter from getSampleUpcs. Tapping a row or the add menu item starts an
 * AddSampleActionMode that receives the executor, the adapter and a freshly built copy of the same
 * list. The action mode reports back through the ActionModeListener callbacks, which switch
 * mActionModeName between "none" and "load_sample", refresh the "N selected" title and clear the
 * selection when the mode ends. The APITaskExecutor is built in onCreate and torn down in onPause.
 */
package com.ebay.redlaser.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.settings.SampleUpcItemLayout.SampleUpcItem;
import com.ebay.redlaser.uicomponents.ActionModeListener;
import com.ebay.redlaser.uicomponents.AddSampleActionMode;
import com.ebay.redlaser.uicomponents.MultiSelectActionMode;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.util.ArrayList;

/**
 * Lists a fixed set of sample UPCs that can be selected and added.
 */
public class SampleUpcsActivity extends BaseActionBarActivity implements ActionModeListener, IAPITaskExecutor {

    ArrayList<SampleUpcItem> mItems = new ArrayList<SampleUpcItem>();

    /**
     * Created in onCreate with this activity as both context and IAPITaskExecutor listener, handed
     * to every AddSampleActionMode, and destroyed in onPause.
     */
    private APITaskExecutor mTaskExecutor;
    /**
     * Callback of the current action mode; updateActionModeView calls setSelectClearAllOption on
     * it, but only while mActionMode is non-null.
     */
    private MultiSelectActionMode mActionModeCallback;
    /**
     * Non-null while a contextual action mode is showing; onActionModeDestroy sets it back to null
     * so the next row tap starts a new one.
     */
    private ActionMode mActionMode = null;

    /**
     * Either "none" or "load_sample"; row taps toggle a selection only in the latter state, which
     * onActionModeCreate sets.
     */
    private String mActionModeName = "none";
    SampleUpcsArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaskExecutor = new APITaskExecutor(this, this);
        setContentView(R.layout.sample_upc_layout);

        // Assigns mAdapter, which the add menu item, row taps and the action mode callbacks all
        // use, so it must run before any menu or tap can arrive.
        setupList();
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.overview);
        ab.setDisplayHomeAsUpEnabled(true);
        // Registers this window with ViewServer; onResume marks it focused and onDestroy removes
        // it again.
        ViewServer.get(this).addWindow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tears down the executor created in onCreate whenever the activity leaves the foreground.
        mTaskExecutor.destroyTaskExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.admin_panel_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = new Intent();
        boolean methodHandled;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // CLEAR_TOP returns to an existing HomeActivity and drops the activities above it
                // instead of stacking another copy.
                i = new Intent(this, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                methodHandled = true;
                break;
            case R.id.menu_add:
                // The adapter fills two argument slots, and getSampleUpcs builds a new list with
                // the same entries in the same order as the one the adapter shows.
                mActionModeCallback = new AddSampleActionMode(this, mTaskExecutor, mAdapter, this, mAdapter, getSampleUpcs());
                // Kept so row taps can tell that a mode is already running and
                // updateActionModeView can retitle it.
                mActionMode = startActionMode(mActionModeCallback);
                methodHandled = true;
                break;
            default:
                methodHandled = super.onOptionsItemSelected(item);
                break;
        }
        return methodHandled;
    }
    
    private void updateActionModeView() {
        if (mActionMode != null) {
            // Builds a title such as "3 selected" from the adapter's count of selected positions
            // and the localized R.string.selected text.
            mActionMode.setTitle(mAdapter.getSelectedCount() + " " + getResources().getString(R.string.selected));
            mActionModeCallback.setSelectClearAllOption();
        }
    }

    private void setupList() {
    	ListView lv = (ListView) findViewById(R.id.list);
    	// The guard keeps a second footer from being added if setupList runs again on the same
    	// ListView; the footer is added as not selectable.
    	if (lv.getFooterViewsCount() == 0) {
            View footer = getLayoutInflater().inflate(R.layout.splitactionbar_view_footer, null);
            lv.addFooterView(footer, null, false);
    	}
    	// The adapter reports positions that include the three section headers, so the row
    	// positions reaching onItemClick are not indexes into this list.
    	mAdapter = new SampleUpcsArrayAdapter(this, R.layout.sample_upc_item, getSampleUpcs());
    	lv.setAdapter(mAdapter);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
			    // The first tap starts the action mode, and the same tap can also toggle its row
			    // if onActionModeCreate has already switched mActionModeName to "load_sample" by
			    // then.
			    if (mActionMode == null) {
                    mActionModeCallback = new AddSampleActionMode(SampleUpcsActivity.this, mTaskExecutor, mAdapter, SampleUpcsActivity.this, mAdapter, getSampleUpcs());
                    mActionMode = startActionMode(mActionModeCallback);
                }
			    if (mActionModeName.equals("load_sample")) {
                    // position is the ListView position with headers counted, which is the form in
                    // which the adapter stores selections.
                    mAdapter.toggleItem(position);
                    updateActionModeView();
                }
			}
    	});
    }
    
    /**
     * Builds a new list on every call. The order must stay in step with
     * SampleUpcsArrayAdapter.calculateSectionHeaders: 12 electronics entries, then 4 food, then 5
     * books, 21 in all. Together with headers at positions 0, 13 and 18, these fill the 24 list
     * positions that method hard-codes. Adding or moving an entry here means changing those
     * numbers too.
     */
    private ArrayList<SampleUpcItem> getSampleUpcs() {
        ArrayList<SampleUpcItem> items = new ArrayList<SampleUpcItem>();
        SampleUpcItem i0 = new SampleUpcItem();
        i0.title = "AppleTv 2012";
        i0.upc = "0885909516230";
        items.add(i0);

        SampleUpcItem i1 = new SampleUpcItem();
        i1.title = "iPad 3rd Gen White 64GB LTE";
        i1.upc = "0885909540945";
        items.add(i1);

        SampleUpcItem i3 = new SampleUpcItem();
        i3.title = "Playstation Vita Launch Bundle";
        i3.upc = "0711719221319";
        items.add(i3);

        SampleUpcItem i40 = new SampleUpcItem();
        i40.title = "Battlefield 3 PC";
        i40.upc = "0014633153613";
        items.add(i40);
        
        SampleUpcItem i42 = new SampleUpcItem();
        i42.title = "MLB 12 The Show";
        i42.upc = "0711719982951";
        items.add(i42);
        
        SampleUpcItem i41 = new SampleUpcItem();
        i41.title = "FIFA Soccer 12 (Xbox 360)";
        i41.upc = "0014633196368";
        items.add(i41);

        SampleUpcItem i2 = new SampleUpcItem();
        i2.title = "iPod Touch 4th Gen";
        i2.upc = "0885909497232";
        items.add(i2);

        SampleUpcItem i4 = new SampleUpcItem();
        i4.title = "PS3 Uncharted 3 Bundle";
        i4.upc = "0711719984382";
        items.add(i4);

        SampleUpcItem i5 = new SampleUpcItem();
        i5.title = "PS3 Slim Console";
        i5.upc = "0711719801702";
        items.add(i5);

        SampleUpcItem i6 = new SampleUpcItem();
        i6.title = "Xbox 360 Console (250GB)";
        i6.upc = "0885370127119";
        items.add(i6);

        SampleUpcItem i8 = new SampleUpcItem();
        i8.title = "Madden 12 HOF Edition";
        i8.upc = "0014633196924";
        items.add(i8);

        SampleUpcItem i9 = new SampleUpcItem();
        i9.title = "NBA 2K12";
        i9.upc = "0710425490552";
        items.add(i9);

        SampleUpcItem i11 = new SampleUpcItem();
        i11.title = "Kashi Go Lean";
        i11.upc = "0018627740001";
        items.add(i11);

        SampleUpcItem i16 = new SampleUpcItem();
        i16.title = "Murray Sugarfree Shortbread Bites";
        i16.upc = "0082011392954";
        items.add(i16);

        SampleUpcItem i17 = new SampleUpcItem();
        i17.title = "Froot Loops";
        i17.upc = "0038000391200";
        items.add(i17);

        SampleUpcItem i13 = new SampleUpcItem();
        i13.title = "5-hour Energy (Berry)";
        i13.upc = "0719410500016";
        items.add(i13);

        SampleUpcItem i19 = new SampleUpcItem();
        i19.title = "Warren Buffett and the Interpretation of Financial Statements";
        i19.upc = "9781416563180";
        items.add(i19);

        SampleUpcItem i24 = new SampleUpcItem();
        i24.title = "Steve Jobs";
        i24.upc = "9781451648539";
        items.add(i24);

        SampleUpcItem i20 = new SampleUpcItem();
        i20.title = "It's Classified";
        i20.upc = "9781451610963";
        items.add(i20);

        SampleUpcItem i22 = new SampleUpcItem();
        i22.title = "Sanctuary";
        i22.upc = "9781781080153";
        items.add(i22);

        SampleUpcItem i23 = new SampleUpcItem();
        i23.title = "The Trojan War";
        i23.upc = "9781781080153";
        items.add(i23);

        return items;
    }

    @Override
    public void onActionModeCreate(String actionMode) {
        // Ignores the actionMode argument: any mode created through this listener turns on
        // tap-to-toggle and refreshes the title.
        mActionModeName = "load_sample";
        updateActionModeView();
    }

    @Override
    public void onActionModeDestroy(String actionMode) {
        // Resetting the name, clearing every selection and nulling mActionMode returns the screen
        // to idle, so the next tap starts a fresh mode with nothing selected.
        mActionModeName = "none";
        mAdapter.clearAll();
        mActionMode = null;
    }

    @Override
    public void onActionModeUpdate(String actionMode) {
        // Lets the action mode ask for the title and the select/clear-all option to be refreshed.
        updateActionModeView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }

    @Override
    public void onResponseReceived(Object results) {
    }

    @Override
    public void onLocationFailed() {
    }

    @Override
    public boolean isActive() {
        // Reports the isActive flag inherited from BaseActionBarActivity.
        return isActive;
    }
}
