/*
 * Shows one offer's URL, passed in the "url" extra, inside a WebView. When the "takeover" extra is
 * true, it uses a layout with a loading area whose text comes from "takeoverText" and is hidden
 * once the page finishes. Links on that page go through TakeoverWebViewClient, which sends .m4v
 * and .mp4 links to VideoViewActivity. Otherwise the page loads with JavaScript enabled. The back
 * key walks the WebView history before leaving. Three services are bound in onStart and unbound in
 * onStop, and the window is registered with ViewServer from onCreate to onDestroy.
 */
package com.ebay.redlaser.product;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ebay.redlaser.R;
import com.ebay.redlaser.ViewServer;
import com.ebay.redlaser.location.LocationUtils;
import com.ebay.redlaser.notification.RLNotificationService;
import com.ebay.redlaser.tracking.TrackingService;

public class PriceDetailsActivity extends SherlockFragmentActivity {

    public static final String INTENT_EXTRA_URL = "url";
    public static final String INTENT_EXTRA_TAKEOVER = "takeover";
    public static final String INTENT_EXTRA_TAKEOVER_TEXT = "takeoverText";
    
    private WebView mWebView;

    /**
     * The callbacks do nothing; the bindings only keep the services running with BIND_AUTO_CREATE
     * while the activity is started.
     */
    protected ServiceConnection mTrackingConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
        }
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    protected ServiceConnection mLocationConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
        }
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    protected ServiceConnection mNotificationsConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
        }
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requires the launching intent to carry extras. ProductDetailsBaseFragment sets url,
        // takeover and takeoverText.
        String url = this.getIntent().getExtras().getString(INTENT_EXTRA_URL);

        if (getIntent().getExtras().getBoolean(INTENT_EXTRA_TAKEOVER, false)) {
            //Takeover page: show the loading text until the page has fully loaded.
            setContentView(R.layout.takeover_webview);
            mWebView = (WebView) findViewById(R.id.webview);
            mWebView.setWebViewClient(new TakeoverWebViewClient());
            String loadingText = this.getIntent().getExtras().getString(INTENT_EXTRA_TAKEOVER_TEXT);
            ((TextView)findViewById(R.id.webview_loading_text)).setText(loadingText);
            mWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Progress runs from 0 to 100, so the loading area is removed only when
                    // loading reaches 100.
                    if (progress > 99) {
                        findViewById(R.id.webview_loading_area).setVisibility(View.GONE);
                    }
                }
            });
        } else {
            //Plain page in a web view with JavaScript enabled.
            setContentView(R.layout.url_webview);
            mWebView = (WebView) findViewById(R.id.webview);
            // JavaScript is turned on only in plain mode; takeover mode keeps the WebView's
            // default settings.
            mWebView.getSettings().setJavaScriptEnabled(true);
        }

        mWebView.loadUrl(url);
        
        ViewServer.get(this).addWindow(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = false;
        // Back goes one page back while the WebView has history; only when it has none does the
        // key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            retval = true;
        } else {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }


    private class TakeoverWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("takeover", "Checking if we should takeover URL " + url);
            // Only the URL ending is checked, so a video link followed by a query string loads in
            // the WebView instead.
            if (url.endsWith(".m4v") || url.endsWith(".mp4")) {
                Log.d("takeover", "URL ends with m4v!");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), PriceDetailsActivity.this, VideoViewActivity.class);
                i.setDataAndType(Uri.parse(url), "video/*");
                startActivity(i);
            } else {
                view.loadUrl(url);
            }
            // Returning true for every URL means this client handles all navigation itself,
            // loading non-video links in this same WebView.
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Begin monitoring the window focus state
        ViewServer.get(this).setFocusedWindow(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Each bind here is paired with an unbind in onStop that uses the same connection object.
        bindService(new Intent(PriceDetailsActivity.this, TrackingService.class), mTrackingConnection, Context.BIND_AUTO_CREATE);
        // The location service class is chosen at runtime by LocationUtils.
        bindService(new Intent(PriceDetailsActivity.this, LocationUtils.getLocationServiceClass(PriceDetailsActivity.this)), mLocationConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(PriceDetailsActivity.this, RLNotificationService.class), mNotificationsConnection, Context.BIND_AUTO_CREATE);        
    }
    
    @Override
    protected void onStop() {

        super.onStop();

        unbindService(mTrackingConnection);
        unbindService(mLocationConnection);
        unbindService(mNotificationsConnection);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        ViewServer.get(this).removeWindow(this);
    }
}
