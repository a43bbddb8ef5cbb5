package com.ebay.redlaser.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ScanActivity;
import com.ebay.redlaser.list.ListsActivity;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.loyaltycards.LoyaltyCardsHomeActivity;
import com.ebay.redlaser.notification.RLNotificationService;
import com.ebay.redlaser.qrcode.QRCodesActivity;
import com.ebay.redlaser.search.SearchHistoryActivity;
import com.ebay.redlaser.settings.SettingsActivity;
import com.ebay.redlaser.settings.StoreAlertsSettingsActivity;
import com.ebay.redlaser.tracking.TrackingService;

/**
 * Base of the app's screens. It keeps the tracking, location and notification services bound
 * while the screen is started, and gives every screen the shared options menu; the items that a
 * screen or its fragments do not handle open the screen they name.
 */
public class BaseActionBarActivity extends SherlockFragmentActivity {

	public static final String TAG = "PriceScanner";

	/** True from onResume until onPause */
	protected boolean isActive = false;

	/** Set when a fragment starts an activity, i.e. has handled the selected menu item */
	private boolean mFragmentStartedActivity = false;

	private ServiceConnection mTrackingConnection = new EmptyServiceConnection();
	private ServiceConnection mLocationConnection = new EmptyServiceConnection();
	private ServiceConnection mNotificationsConnection = new EmptyServiceConnection();

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, TrackingService.class), mTrackingConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, LocationUtils.getLocationServiceClass(this)), mLocationConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, RLNotificationService.class), mNotificationsConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(mTrackingConnection);
		unbindService(mLocationConnection);
		unbindService(mNotificationsConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.base_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_search:
				intent = new Intent(this, SearchHistoryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case R.id.menu_scan:
				intent = new Intent(this, ScanActivity.class);
				break;
			case R.id.menu_settings:
				intent = new Intent(this, SettingsActivity.class);
				break;
			case R.id.menu_lists:
				intent = new Intent(this, ListsActivity.class);
				break;
			case R.id.menu_create_qr:
				intent = new Intent(this, QRCodesActivity.class);
				break;
			case R.id.menu_store_alerts:
				intent = new Intent(this, StoreAlertsSettingsActivity.class);
				break;
			case R.id.menu_rate:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/**
	 * The fragments that show the loyalty cards item open the cards themselves (and track from
	 * where) but report the item as not handled, so the cards are opened here only after the
	 * fragments have had the item and none of them started an activity.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		mFragmentStartedActivity = false;
		boolean handled = super.onMenuItemSelected(featureId, item);
		if (!handled && !mFragmentStartedActivity && item.getItemId() == R.id.menu_loyalty_cards) {
			startActivity(new Intent(this, LoyaltyCardsHomeActivity.class));
			handled = true;
		}
		return handled;
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		mFragmentStartedActivity = true;
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	/** The services are bound for their lifetime only; nothing is called on them */
	private static class EmptyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
}
