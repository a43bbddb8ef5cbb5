/*
 * Shows a product's online offers, splits off its local offers for another screen, and records the
 * view in history. When a broadcast says the other views have registered their listener, it asks
 * for the last known location and shows any offers cached on disk for the barcode and dpi. The
 * location result, or its failure, starts a network request whose parsed reply goes through
 * updateProdOffers, the same path cached data takes. That method updates the list, the activity's
 * tabs and subtitle, puts the local offers in the application object and broadcasts that offers
 * are ready. The mIsActive flag, true only between onResume and onPause, keeps late callbacks from
 * touching the screen.
 */
package com.ebay.redlaser.product;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.location.ILocationConnectionListener;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tasks.OnNetworkStatusListener;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class ProductDetailsOnlinePricesFragment extends ProductDetailsBaseFragment implements IAPITaskExecutor, ILocationConnectionListener,
        OnNetworkStatusListener {
    /**
     * Tag passed with the location request and checked in onLastLocationReceived, so only the
     * answer to this request starts the offers call.
     */
    private static final String TAG_CALL_PROD_OFFERS = "call_prod_offers";
    private static final String TAG = ProductDetailsOnlinePricesFragment.class.getSimpleName();

    /**
     * Runs the queued offers request; it is destroyed in onPause, so a new executor is only made
     * in onCreate.
     */
    private APITaskExecutor mTaskExecutor;
    /**
     * Latest offers download, kept so onDestroy can cancel it and report it finished to the
     * activity.
     */
    private DownloadProductOffersTask mDownloadProductOffersTask;
    /**
     * Full offers of the last update, online and local together, saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private Offers mOffers = null;
    /**
     * Local part of the last update, put back into the application object on each resume.
     */
    private Offers mLocalOffers = null;
    private View mAdFooter;

    private boolean mIsActive = false;

    /**
     * Set in reloadData from the barcode and dpi; the cache reads in makeProdOffersCall and
     * updateProdOffers use this name.
     */
    private String oCacheFileName;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaskExecutor = new APITaskExecutor(getActivity(), this);
        if (savedInstanceState != null) {
            // A restored result lets makeProdOffersCall show offers without the network when
            // location has not failed.
            mOffers = savedInstanceState.getParcelable("offers");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;
        // A product screen opened on top of this one (a related product) put its own offers in the
        // application object and cleared them on closing, so this screen's local offers go back.
        if (mLocalOffers != null) {
            ((RedLaserApplication) getActivity().getApplication()).setOffers(mLocalOffers);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActive = false;
        // Destroying the executor on every pause means queued requests do not outlive the visible
        // screen.
        mTaskExecutor.destroyTaskExecutor();
        LocationUtils.stopListeningForConnection(getActivity(), this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.product_details_prices, container, false);
        mList = (ListView)v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading does not start here; it waits for this broadcast so listeners of the offers
        // broadcast are registered before it is sent.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOtherViewsCreatedMessageReceiver,
                new IntentFilter("custom-event-name-listener-registered"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadProductOffersTask != null) {
            // Cancelling still needs the asyncTaskFinished call below, because the cancelled
            // task's onPostExecute does not report it.
            mDownloadProductOffersTask.cancel(true);
            ((ProductDetailsActivity)getActivity()).asyncTaskFinished(mDownloadProductOffersTask);
        }


        // Clear offers from application global object
        ((RedLaserApplication)getActivity().getApplication()).setOffers(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistered in onDetach, the counterpart of the registration in onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOtherViewsCreatedMessageReceiver);
    }

    // Starts loading once the other views have registered their listener.
    private BroadcastReceiver mOtherViewsCreatedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                // The location answer arrives later through onLastLocationReceived or
                // onLocationFailed, which start the network request.
                LocationUtils.requestLastLocation(getActivity(), ProductDetailsOnlinePricesFragment.this, TAG_CALL_PROD_OFFERS);
                // The cache is shown first so the screen has data while the location and network
                // calls run.
                reloadData();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("offers", mOffers);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.menu_create_qr);
        menu.removeItem(R.id.menu_rate);
    }

    private void reloadData() {
        // This name must be set before makeProdOffersCall or updateProdOffers reads the cache,
        // since both use the field.
        oCacheFileName = new CacheUtils().getOffersCacheFileName(mBarcode, dpi);

        DiskCache d = new DiskCache(getActivity());
        InputStream oCache = d.getFromDisk(oCacheFileName);
        if (oCache != null) {
            try {
                OffersResultsParser oParser = new OffersResultsParser();
                Offers offers = oParser.parseOffersResult(oCache, getActivity());
                // An empty subtitle in the parsed data is shown as the no-results text instead.
                if (getActivity() != null && offers.subtitle.equals("")) {
                    offers.subtitle = getActivity().getResources().getString(R.string.no_results_found);
                }

                // Passing true makes the subtitle read refreshing, since fresher data is still
                // expected from the network.
                updateProdOffers(offers, true);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // With no cache the progress bar shows until the network result replaces the list.
            getView().findViewById(R.id.offersProgressBar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onLocationFailed with isLocationFailed true, so the cache is shown and a request
     * without location is sent; the first branch only reuses mOffers when location has not failed.
     */
    private void makeProdOffersCall(boolean isLocationFailed, Location location) {
        if (mOffers != null && !isLocationFailed) {
            updateProdOffers(mOffers, false);
        } else {
            // Load cached results and show while waiting for response
            if (getActivity() != null) {
                DiskCache d = new DiskCache(getActivity());
                InputStream oCache = d.getFromDisk(oCacheFileName);
                if (oCache != null) {
                    try {
                        OffersResultsParser oParser = new OffersResultsParser();
                        Offers offers = oParser.parseOffersResult(oCache, getActivity());
                        if (offers.subtitle.equals("") && getActivity() != null) {
                            offers.subtitle = getString(R.string.no_results_found);
                        }

                        // Cached offers are shown first; the network call below runs whether or
                        // not the cache could be read or parsed.
                        updateProdOffers(offers, true);

                    } catch (ParseException e) {
                        Log.d(TAG, "exception");
                    } catch (JSONException e) {
                        Log.d(TAG, "exception");
                    } catch (IOException e) {
                        Log.d(TAG, "exception");
                    }
                }
                // call to network
                callProdOffers(isLocationFailed, location);
            }
        }
    }

    private void callProdOffers(boolean isLocationFailed, Location location) {
        // Check if amex is enabled, and add to request if so
        SharedPreferences sp = getActivity().getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE);
        // A stored value of 1 adds rewards=amex to the request; any other value, or no value,
        // leaves it out.
        int amexEnabled = sp.getInt("pref_amex", 0);
        String apiCall;
        if (amexEnabled == 1) {
            apiCall = Util.getAPICommonParams("offers", getActivity())
                        + "&barcode=" + UpcUtility.validateCode(mBarcode)
                        + "&btype=" + bType
                        + "&dpi=" + dpi
                        + "&text=plain"
                        + "&tracking_id=" + ((ProductDetailsActivity)getActivity()).getTrackingId()
                        + "&rewards=amex";
        } else {
            apiCall = Util.getAPICommonParams("offers", getActivity())
                        + "&barcode=" + UpcUtility.validateCode(mBarcode)
                        + "&btype=" + bType
                        + "&dpi=" + dpi
                        + "&text=plain"
                        + "&tracking_id=" + ((ProductDetailsActivity)getActivity()).getTrackingId();
        }
        try {
            NetworkTaskParameters params = new NetworkTaskParameters();
            params.url = new URL(apiCall);
            params.isRLService = true;
            params.doShowNetworkError = true;
            params.doReturnStreamFromNetwork = true;
            // The task gets the same cache file name the readers use, so its response can be found
            // again by reloadData and makeProdOffersCall.
            params.cacheFileName = new CacheUtils().getOffersCacheFileName(mBarcode, dpi);
            // needsLocation is false after a location failure and true when a location was given;
            // with neither, it keeps its default.
            if (isLocationFailed) {
                params.needsLocation = false;
            } else if (location != null) {
                params.needsLocation = true;
            }
            mDownloadProductOffersTask = new DownloadProductOffersTask(getActivity(), this);
            AsyncTaskObject obj = new AsyncTaskObject(params, mDownloadProductOffersTask);
            mTaskExecutor.addAPICall(obj);
            mTaskExecutor.executeAPICalls();

            ((ProductDetailsActivity)getActivity()).asyncTaskStarted(mDownloadProductOffersTask);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void updateProdOffers(Offers offers, boolean fromCacheOnly) {
        // A null result comes from parseResponse when the fragment was no longer added.
        if (offers == null) {
            DiskCache d = new DiskCache(getActivity());
            InputStream oCache = d.getFromDisk(oCacheFileName);
            // With no cache, an empty online list is shown; with a cache, the stream is only
            // closed and the screen keeps what it shows.
            if (oCache == null) {
                Offers newOffers = new Offers(getActivity());
                boolean hasOnline = true;
                updateOffersUI(newOffers, getView(), hasOnline);
            } else {
                try {
                    oCache.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Sent on both branches so listeners learn the offers step has ended, even with no
            // offers.
            Intent intent = new Intent("custom-event-name-prod-offers");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        } else {
            mOffers = offers;

            // n collects the online offers and o the local ones; both copy the same header fields
            // so each screen can show the product.
            Offers n = new Offers(getActivity());
            Offers o = new Offers(getActivity());
            n.title = offers.title;
            o.title = offers.title;
            n.imageUrl = offers.imageUrl;
            o.imageUrl = offers.imageUrl;
            n.description = offers.description;
            o.description = offers.description;

            n.mGoodGuide = offers.mGoodGuide;
            o.mGoodGuide = offers.mGoodGuide;
            n.mFooducate = offers.mFooducate;
            o.mFooducate = offers.mFooducate;
            n.mDailyBurn = offers.mDailyBurn;
            o.mDailyBurn = offers.mDailyBurn;
            n.mDetails = offers.mDetails;
            o.mDetails = offers.mDetails;
            n.mFoodEssentials = offers.mFoodEssentials;
            o.mFoodEssentials = offers.mFoodEssentials;

            // Items following a category of type 1 go to the local results
            boolean isLocal = false;
            // The category last seen decides the list, and a category item goes into the list it
            // opens. For [online category, A, local category, B, C] the result is n = [online
            // category, A] and o = [local category, B, C]; items before any category go to n
            // because isLocal starts false.
            for (Object item : offers.items) {
                // Only objects whose class is exactly OffersCategory switch the list; any other
                // item is added to the list in force.
                if (item.getClass().equals(OffersCategory.class)) {
                    OffersCategory cat = (OffersCategory)item;
                    if (cat.type == OffersCategory.TYPE_LOCAL) {
                        isLocal = true;
                    } else {
                        isLocal = false;
                    }
                }
                if (isLocal) {
                    o.items.add(item);
                } else {
                    n.items.add(item);
                }
            }

            // Update tab view with results
            if (n.items.size() == 0) {
		        // update online prices tab validity flag
                ((ProductDetailsActivity)getActivity()).setHasOnlineOffers(false);
            }
            // An empty list only clears the matching tab flag here; neither flag is set back to
            // true in this class.
            if (o.items.size() == 0) {
		        // update local prices tab validity flag
                ((ProductDetailsActivity)getActivity()).setHasLocalOffers(false);
            }
            // update offer tabs in this activity
            ((ProductDetailsActivity)getActivity()).updateTabs();

            // Send local prices to local prices fragment
            if(getActivity() != null) {
                RedLaserApplication a = (RedLaserApplication)getActivity().getApplication();
                a.setOffers(o);
                // Kept so onResume can restore these local offers after another product screen has
                // changed the shared value.
                mLocalOffers = o;
            }

            // Update list with new offers

            updateOffersUI(n, getView(), true);
            if (getActivity() != null) {

                // Both branches call setLowPrices; its text is shown only for network data, while
                // cached data shows refreshing.
                String pSub = offers.setLowPrices(false);
                if (fromCacheOnly)
                {
                    ((TextView)getActivity().findViewById(R.id.product_subtitle)).setText(R.string.refreshing);

                } else {
                    ((TextView)getActivity().findViewById(R.id.product_subtitle)).setText(pSub);
                }

                // Send Product base info
                ProductDetailsActivity a = (ProductDetailsActivity)getActivity();
                ProductInfo prodInfo = new ProductInfo();
                prodInfo.setTitle(offers.title);
                prodInfo.setImageUrl(offers.imageUrl);

                a.updateProdInfo(prodInfo, false);

                // Broadcast after the product info has been sent
                Intent intent = new Intent("custom-event-name-prod-offers");
                // Sent only after updateProdInfo, so receivers find the product info already
                // updated.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                // Add scan to history
                ContentValues hValues = new ContentValues();
                hValues.put("subtitle", offers.subtitle);

                hValues.put("barcode", mBarcode);
                hValues.put("action", "viewed");

                DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
                // A history row is written on each non-null update, so a cache display followed by
                // a network result calls insertHistory twice.
                db.insertHistory(hValues, false, false);
            }
        }
    }
    /**
     * Adds a blank, non-selectable footer of the given height so the last rows are not hidden. It
     * does nothing before onCreateView sets mList, and each call adds another footer.
     */
    public void addWhereListFooter(int height) {
        if (mList != null) {
            mAdFooter = new View(getActivity());
            mAdFooter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            mList.addFooterView(mAdFooter, null, false);
        }
    }

    private class DownloadProductOffersTask extends AbstractNetworkAsyncTask {

        public DownloadProductOffersTask(Activity activity, OnNetworkStatusListener networkStatusListener) {
            super(activity, networkStatusListener);
        }

        @Override
        protected Object parseResponse(Object response) throws java.text.ParseException, JSONException, IOException {
            Offers offers = null;
            // Returns null when the fragment is not added, and updateProdOffers handles that null
            // without touching the list.
            if (ProductDetailsOnlinePricesFragment.this.isAdded()) {
                OffersResultsParser oParser = new OffersResultsParser();
                offers = oParser.parseOffersResult((InputStream)response, ProductDetailsOnlinePricesFragment.this.getActivity());
                // As with cached data, an empty subtitle becomes the no-results text.
                if (ProductDetailsOnlinePricesFragment.this.getActivity() != null && offers.subtitle.equals("")) {
                    offers.subtitle = ProductDetailsOnlinePricesFragment.this.getActivity().getResources().getString(R.string.no_results_found);
                }

            }
            return offers;
        }

        @Override
        protected void onPostExecute(Object result) {
            // After onPause the result is dropped and the task is not reported finished here;
            // super is still called for every result.
            if (ProductDetailsOnlinePricesFragment.this.isActive()) {
                Offers offers = (Offers)result;
                updateProdOffers(offers, false);
                ((ProductDetailsActivity)ProductDetailsOnlinePricesFragment.this.getActivity()).asyncTaskFinished(this);
            }
            super.onPostExecute(result);
        }

    }

    @Override
    public void onResponseReceived(Object result) {

    }

    @Override
    public void onNetworkFailed() {
        // Nothing extra is done on failure; the request was sent with doShowNetworkError set.
        if (isActive()) {
        }
    }

    @Override
    public void onLastLocationReceived(String tag, Location location) {
        // The offers call starts only while the screen is active and only for the tag this
        // fragment sent.
        if (isActive() && tag.equals(TAG_CALL_PROD_OFFERS)) {
            // This goes straight to callProdOffers, so the saved mOffers does not stop a new
            // request.
            callProdOffers(false, location);
        }
    }

    @Override
    public void onLocationFailed() {
        // isAdded is checked too, since the toast needs the activity and resources.
        if (isAdded() && isActive()) {
            Toast.makeText(getActivity(), getResources().getText(R.string.msg_location_unavailable), Toast.LENGTH_LONG).show();
            makeProdOffersCall(true, null);
        }
    }

    @Override
    public boolean isActive() {
        // True between onResume and onPause; callbacks check it before updating views.
        return mIsActive;
    }

}
