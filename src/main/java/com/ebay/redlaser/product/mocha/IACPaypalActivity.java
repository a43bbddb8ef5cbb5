package com.ebay.redlaser.product.mocha;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ebay.redlaser.R;

/**
 * Shows the PayPal page at the redirect URL of the "addtocart_response" extra. When a page leads
 * away from the PayPal host, back to the merchant, its URL is returned as the
 * "merchant_redirect_url" extra with RESULT_OK. Leaving with back gives RESULT_CANCELED.
 */
public class IACPaypalActivity extends SherlockFragmentActivity {

	private String mPaypalHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.url_webview);

		AddToCartResponse response = (AddToCartResponse) getIntent().getExtras().get(IACStoreDetailsActivity.INTENT_EXTRA_ADDTOCART_RESPONSE);
		String paypalUrl = response.getPaypalRedirect();
		mPaypalHost = Uri.parse(paypalUrl).getHost();

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PaypalWebViewClient());
		webView.loadUrl(paypalUrl);
	}

	private class PaypalWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
			if (host != null && host.equals(mPaypalHost)) {
				view.loadUrl(url);
			} else {
				// Back at the merchant: the payment step is over.
				Intent data = new Intent();
				data.putExtra(IACSubmitOrderActivity.INTENT_EXTRA_MERCHANT_REDIRECT_URL, url);
				setResult(RESULT_OK, data);
				finish();
			}
			return true;
		}
	}
}
