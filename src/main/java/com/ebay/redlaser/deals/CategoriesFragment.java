/*
 * Shows a merchant's deal categories for one location and set. onCreate reads the merchant,
 * location and set name from the host activity's intent; onResume queues a getdeals request built
 * from them on the task executor. GetDealsTask parses the response into groupings and valid dates,
 * and its onPostExecute either fills the list through setupList or shows the empty view. Tapping a
 * category opens StoreDealsActivity with the same ids plus the chosen tag. onPause marks the
 * fragment inactive and destroys the executor, so each resume sends a new request.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ebay.redlaser.R;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

public class CategoriesFragment extends SherlockFragment implements IAPITaskExecutor {

	private ListView mList;
	private String mMerchantId;
	private String mLocationId;
	private String mSetName;
	private APITaskExecutor mTaskExecutor;
	private View mLoadingView;
	/**
	 * Start and end of the deal period, set by GetDealsTask from the same response as the
	 * groupings; setupList reads indexes 0 and 1, and a zero in either skips the date header.
	 */
	private long[] validDates;
	/**
	 * Date header text, also passed to StoreDealsActivity; stays null unless the host is
	 * LocalStoreGraphicalDealsActivity and both dates are non-zero.
	 */
	private String mValidDates;
	private View mView;
	/**
	 * True only between onResume and onPause; reported through isActive.
	 */
	private boolean mIsActive = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This fragment is passed as the executor's IAPITaskExecutor callback.
		mTaskExecutor = new APITaskExecutor(getActivity(), this);
		final Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			mMerchantId = extras.getString("merchantId");
			mLocationId = extras.getString("locationId");
			mSetName = extras.getString("setName");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mView is kept so GetDealsTask can later find the empty-view and loading-view stubs in
		// it.
		mView = inflater.inflate(R.layout.localstore_categories_list_layout, null, false);
		mList = ((ListView) mView.findViewById(R.id.list));
		ViewStub loadingStub = (ViewStub) mView.findViewById(R.id.loading_view);
		// The loading view stays visible until GetDealsTask finishes.
		mLoadingView = loadingStub.inflate();
		mLoadingView.setVisibility(View.VISIBLE);
		return mView;
	}

	public void onResume() {
		super.onResume();
		mIsActive = true;
		try {
			NetworkTaskParameters parms = new NetworkTaskParameters();
			// Missing intent extras leave these ids null, and string concatenation appends them as
			// the text "null".
			parms.url = new URL(Util.getAPICommonParams("getdeals", getActivity()) + "&merchantId=" + mMerchantId
					+ "&locationId=" + mLocationId + "&setname=" + mSetName);
			parms.isRLService = true;
			parms.doShowNetworkError = true;
			parms.needsLocation = true;

			GetDealsTask mTask = new GetDealsTask(getActivity());
			AsyncTaskObject asyncTaskObject = new AsyncTaskObject(parms, mTask);
			// The call is queued and then run; on a malformed URL the trace is only printed and
			// the loading view stays visible.
			mTaskExecutor.addAPICall(asyncTaskObject);
			mTaskExecutor.executeAPICalls();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResponseReceived(Object response) {

	}

	@Override
	public void onLocationFailed() {
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
		// The executor is destroyed on every pause, and onResume queues a new request on it each
		// time.
		mTaskExecutor.destroyTaskExecutor();
	}

	private void setupList(final ArrayList<GroupingObject> listItems) {
		// The footer is added only once, so a later response does not stack a second footer.
		if (mList.getFooterViewsCount() == 0) {
			View footer = LayoutInflater.from(getActivity()).inflate(R.layout.splitactionbar_view_footer, null);
			mList.addFooterView(footer);
			mList.setFooterDividersEnabled(false);
		}
		/** Click listener on every category */
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/** Clicks on the footer are ignored */
				if (position < mList.getAdapter().getCount() - 1) {
					// The item index subtracts the header count: with a date header and three
					// categories, a tap on position 1 reads listItems index 0 and is tracked with
					// pos 2.
					TrackingUtils.TrackingEvent event = new TrackingUtils(getActivity()).new TrackingEvent();
					event.eventType = "ANDR.WA_CT_T";
					event.addEventData("m_name", getActivity().getIntent().getExtras()
							.getString("merchantName"));
					event.addEventData("c_name",
							listItems.get(position - mList.getHeaderViewsCount()).getTag());
					event.addEventData("pos", String.valueOf(position + 1));
					TrackingService.trackEvent(event);
					Intent i = new Intent(getActivity(), StoreDealsActivity.class);
					i.putExtra("merchId", mMerchantId);
					i.putExtra("locationId", mLocationId);
					i.putExtra("setName", mSetName);
					i.putExtra("tagId", listItems.get(position - mList.getHeaderViewsCount()).getTagid());
					i.putExtra("categoryName", listItems.get(position - mList.getHeaderViewsCount()).getTag());
					i.putExtra("dealType", "categorizedDeal");
					i.putExtra("validDates", mValidDates);
					startActivity(i);
				}
			}
		});

		// Each date is formatted by Utils.getShortDate, and the text reads as valid, start date,
		// to, end date, at, location name.
		if (getActivity() instanceof LocalStoreGraphicalDealsActivity && validDates[0] != 0 && validDates[1] != 0) {
			final String mLocationName = getActivity().getIntent().getExtras().getString("locationName");
			final String mStartDate = Utils.getShortDate(validDates[0]);
			final String mEndDate = Utils.getShortDate(validDates[1]);
			mValidDates = this.getResources().getString(R.string.valid) + " " + mStartDate + " "
					+ this.getResources().getString(R.string.to).toLowerCase() + " " + mEndDate + " "
					+ this.getResources().getString(R.string.at).toLowerCase() + " " + mLocationName;

			// The header is added only when none exists and no adapter is set yet, so a repeated
			// response adds no second header.
			if (mList.getHeaderViewsCount() == 0 && mList.getAdapter() == null) {
				TextView tv = new TextView(getActivity());
				tv.setPadding(15, 15, 15, 15);
				tv.setClickable(false);
				tv.setText(mValidDates);
				// Passing false as selectable keeps header taps from reaching the click listener.
				mList.addHeaderView(tv, null, false);
			}
		}

		// A new adapter is created and set on every call, so the list is replaced rather than
		// appended to.
		final CategoriesListAdapter CLAdapter = new CategoriesListAdapter(getActivity(),
				R.layout.localstore_categories_list_item, listItems);
		if (mList != null && CLAdapter != null) {
			mList.setAdapter(CLAdapter);
		}
	}

	/**
	 * Binds each GroupingObject to a row showing its tag as the title and its deal count
	 * underneath.
	 */
	private class CategoriesListAdapter extends ArrayAdapter<GroupingObject> {

		ArrayList<GroupingObject> mItems;

		public CategoriesListAdapter(final Context context, final int textViewResourceId,
				final ArrayList<GroupingObject> objects) {
			super(context, textViewResourceId, objects);
			mItems = objects;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.localstore_categories_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.dealCount = (TextView) convertView.findViewById(R.id.deals_text);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GroupingObject grouping = mItems.get(position);
			holder.title.setText(grouping.getTag());
			holder.dealCount.setText(grouping.getDealCount());
			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView dealCount;
		}
	}

	/**
	 * Runs the getdeals request; besides returning the groupings, parsing stores validDates in the
	 * fragment for setupList to read.
	 */
	private class GetDealsTask extends AbstractNetworkAsyncTask {

		public GetDealsTask(final Activity callingActivityParameter) {
			super(callingActivityParameter);
		}

		@Override
		protected Object parseResponse(Object result) throws ParseException, JSONException, IOException {
			// Both parsers read the same raw JSON string.
			final ArrayList<GroupingObject> grouping = JsonParser.getGroupings((String) result);
			validDates = JsonParser.getValidDates((String) result);
			return grouping;
		}

		@Override
		protected void onPostExecute(Object result) {
			final ArrayList<GroupingObject> grouping = (ArrayList<GroupingObject>) result;
			// A null result, a detached fragment or an empty list shows the empty view; the
			// loading view is hidden.
			if (null == result || getActivity() == null || grouping.size() <= 0) {
				if (mLoadingView != null)
					mLoadingView.setVisibility(View.INVISIBLE);
				final ViewStub emptyViewStub = (ViewStub) mView.findViewById(R.id.empty_view);
				if (emptyViewStub != null)
					mList.setEmptyView(emptyViewStub.inflate());
			} else {
				setupList((ArrayList<GroupingObject>) result);
				// onCreateView normally sets mLoadingView, so the stub is inflated here only when
				// it is still null.
				if (mLoadingView == null) {
					ViewStub loadingStub = (ViewStub) mView.findViewById(R.id.loading_view);
					mLoadingView = loadingStub.inflate();
				}
				mLoadingView.setVisibility(View.INVISIBLE);
			}
			// The base class's onPostExecute runs last, after the list or the empty view is in
			// place.
			super.onPostExecute(result);

		}
	};

	@Override
	public boolean isActive() {
		return mIsActive;
	}
}
