/*
 * Builds a three-tab deals screen (online, local, saved) whose pages live in a ViewPager, with a
 * TabPageIndicator drawing the tabs. onCreate logs a notification-view event when the launch
 * intent carries an event-name extra, inflates the layout, then runs setupScreen. setupScreen
 * registers the tabs through ProductDetailsActivity.TabsAdapter, logs a toggle event on each page
 * change, and picks the starting page from the which_deals extra. The public hide and show methods
 * toggle the indicator strip.
 */
package com.ebay.redlaser.deals;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.BaseActionBarActivity;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.tracking.TrackingUtils.TrackingEvent;
import com.viewpagerindicator.TabPageIndicator;

public class DealsActivity extends BaseActionBarActivity {
	public static final String DEAL_ONLINE = "online";
	public static final String DEAL_LOCAL = "local";
	public static final String DEAL_SAVED = "saved";
	/**
	 * The value is expected to be one of DEAL_ONLINE, DEAL_LOCAL or DEAL_SAVED and picks the
	 * starting page. Any other value leaves the pager where it is.
	 */
	public static final String INTENT_EXTRA_WHICH_DEALS = "which_deals";
	private TabPageIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// Only whether this extra is present matters. Its text is never read, and the logged
			// event type is fixed.
			String eventtag = extras.getString("com.ebay.redlaser.intent_extra_eventname");
			if (eventtag != null) {
			TrackingEvent event = (new TrackingUtils(this)).new TrackingEvent();
			event.eventType = "ANDR.LCL_NTF_VIEWED";
			TrackingService.trackEvent(event);
			}
		}
		
		// The layout has to be set before setupScreen, because setupScreen looks up the pager and
		// indicator by id.
		setContentView(R.layout.normal_tab_view);
		setupScreen();
	}
	
	private void setupScreen() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.app_name);
		
		Tab onlineTab = actionBar.newTab().setText(getResources().getString(R.string.online).toUpperCase());
		Tab localTab = actionBar.newTab().setText(getResources().getString(R.string.local).toUpperCase());
		Tab savedTab = actionBar.newTab().setText(getResources().getString(R.string.saved).toUpperCase());
			
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// With three pages, a limit of 3 keeps every page's fragment alive, so switching tabs
		// never rebuilds one.
		viewPager.setOffscreenPageLimit(3);
		ProductDetailsActivity.TabsAdapter tabsAdapter = new ProductDetailsActivity.TabsAdapter(this, actionBar, viewPager);
		// The order of these calls fixes the page indices: online 0, local 1, saved 2. The switch
		// below and the which_deals selection both depend on that order.
		tabsAdapter.addTab(onlineTab, FeaturedBrandsFragment.class);
		tabsAdapter.addTab(localTab, LocalStoresFragment.class);
		tabsAdapter.addTab(savedTab, SavedDealsFragment.class);
		
		
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);
		
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int page) {
				TrackingEvent event = (new TrackingUtils(DealsActivity.this)).new TrackingEvent();
				event.eventType = "ANDR.DL_TOGGLE";
				
				// A page index outside 0 to 2 still sends the event, just without toggle data.
				switch(page) {
					case 0:
						event.addEventData("toggle", DEAL_ONLINE);
						break;
					case 1:
						event.addEventData("toggle", DEAL_LOCAL);
						break;
					case 2:
						event.addEventData("toggle", DEAL_SAVED);
						break;
				}
				
				TrackingService.trackEvent(event);
				
			}
		});
		
		
		// A missing bundle or an unrecognised value leaves the pager on its current page.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			String whichDeals = extra.getString(INTENT_EXTRA_WHICH_DEALS);
			if (DEAL_ONLINE.equals(whichDeals)) {
				viewPager.setCurrentItem(0);
			} else if (DEAL_LOCAL.equals(whichDeals)) {
				viewPager.setCurrentItem(1);
			} else if (DEAL_SAVED.equals(whichDeals)) {
				viewPager.setCurrentItem(2);
			}
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so the strip's space is given back to the layout.
	 */
	public void hideTabIndicator() {
		findViewById(R.id.indicator).setVisibility(View.GONE);
	}
	
	public void showTabIndicator() {
		findViewById(R.id.indicator).setVisibility(View.VISIBLE);
	}
}
