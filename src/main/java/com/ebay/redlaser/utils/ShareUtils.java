/*
 * Shares scanned products and lists. shareItem builds an "addlist" service URL from URL-encoded
 * barcodes and a title, puts each barcode in place of a null product title, then queues a
 * ShareProductsTask on the given executor and runs it. generateShareData turns database
 * "barcode;title" strings, looked up by item ids or by list title, into parallel barcode and title
 * arrays. The three intent builders take the task's parameters and a share URL, write a CSV of
 * barcodes and titles to the external cache directory, and return an ACTION_SEND intent whose
 * subject, body and file name depend on whether one item, a history selection or a named list is
 * shared.
 */
package com.ebay.redlaser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.history.cache.Utils;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.ShareProductsTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ShareUtils {

	/**
	 * An implementation travels to ShareProductsTask through params.shareCallback.
	 */
	public interface Callback {
		public void onShareFinish();
	}
	
	public static void shareItem(Activity context, Callback shareCallback, APITaskExecutor apiTaskExecutor, String[] prodTitles, String[] barcodes, String shareType, String title) {
		// The URL is built before null titles are replaced, and getShareAPIUrl reads only barcodes
		// and title, so the replacement does not affect it.
		URL url = getShareAPIUrl(context, prodTitles, barcodes, title);

		// The caller's prodTitles array is changed in place, and barcodes must be at least as long
		// as prodTitles.
		for (int i = 0; i < prodTitles.length; i++) {
			if (prodTitles[i] == null)
				prodTitles[i] = barcodes[i];
		}

		// Make API call
		ShareProductsTask task = new ShareProductsTask(context);
		// ShareTaskParameters is an inner class, so it must be created through a task instance.
		ShareProductsTask.ShareTaskParameters params = task.new ShareTaskParameters();
		params.barcodes = barcodes;
		params.productTitles = prodTitles;
		params.doShowNetworkError = true;
		params.url = url;
		params.isRLService = true;
		params.shareType = shareType;
		params.listName = title;
		params.shareCallback = shareCallback;
		AsyncTaskObject taskObject = new AsyncTaskObject(params, task);

		// The call is queued first and only then is the executor told to run its queued calls.
		apiTaskExecutor.addAPICall(taskObject);
		apiTaskExecutor.executeAPICalls();
	}

	/**
	 * Returns null if encoding or URL construction throws, and shareItem then stores that null in
	 * params.url.
	 */
	public static URL getShareAPIUrl(Context context, String[] prodTitles, String[] barcodes, String title) {

		try {
			String barcodesString = null;
			// Joins the encoded barcodes with commas, so {"123","456"} becomes "123,456". For an
			// empty array barcodesString stays null, and concatenation writes "&barcodes=null".
			for (int i = 0; i < barcodes.length; i++) {

				if (barcodesString == null) {
					barcodesString = URLEncoder.encode(barcodes[i], "UTF-8");
				} else {
					barcodesString = barcodesString + "," + URLEncoder.encode(barcodes[i], "UTF-8");
				}
			}

			URL url = null;

			// A given title is sent as is. Otherwise a title is made from the count and the
			// singular or plural product string, for example "3 " followed by the plural resource.
			if (title != null) {
				url = new URL(Util.getAPICommonParams("addlist", context) + "&barcodes=" + barcodesString + "&title=" + URLEncoder.encode(title, "UTF-8"));
			} else if (barcodes.length == 1) {
				url = new URL(Util.getAPICommonParams("addlist", context) + "&barcodes=" + barcodesString + "&title="
						+ URLEncoder.encode(barcodes.length + " " + context.getResources().getString(R.string.product), "UTF-8"));
			} else {
				url = new URL(Util.getAPICommonParams("addlist", context) + "&barcodes=" + barcodesString + "&title="
						+ URLEncoder.encode(barcodes.length + " " + context.getResources().getString(R.string.products), "UTF-8"));
			}

			return url;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Reached only after one of the exceptions above.
		return null;
	}

	/**
	 * A non-static inner class, which is why the factories below create a throwaway ShareUtils
	 * instance to build one.
	 */
	public class ShareData {
		public String[] barcodes;
		public String[] titles;
	}

	public static ShareData generateShareData(Context context, long[] items) {
		ShareData data = (new ShareUtils()).new ShareData();
		data.barcodes = new String[items.length];
		data.titles = new String[items.length];

		for (int i = 0; i < items.length; i++) {
			// Each entry is split at its first ';', so "0123;Tea; green" gives barcode "0123" and
			// title "Tea; green". An entry with no ';' makes indexOf return -1 and substring
			// throw.
			String barcodeAndTitle = DatabaseHelper.getInstance(context).getBarcodeAndTitle(String.valueOf(items[i]));
			int onIndex = barcodeAndTitle.indexOf(";");
			String barcode = barcodeAndTitle.substring(0, onIndex);
			String title = barcodeAndTitle.substring(onIndex + 1);

			data.barcodes[i] = barcode;
			data.titles[i] = title;
		}
		return data;
	}

	public static ShareData generateShareData(Context context, String title) {
		// Each element uses the same "barcode;title" layout as the id-based overload.
		String[] listBarcodesAndTitle = DatabaseHelper.getInstance(context).getListBarcodesAndTitle(title);

		ShareData data = (new ShareUtils()).new ShareData();
		data.barcodes = new String[listBarcodesAndTitle.length];
		data.titles = new String[listBarcodesAndTitle.length];

		for (int i = 0; i < listBarcodesAndTitle.length; i++) {
			String barcodeAndTitle = listBarcodesAndTitle[i];
			int onIndex = barcodeAndTitle.indexOf(";");
			String barcode = barcodeAndTitle.substring(0, onIndex);
			String t = barcodeAndTitle.substring(onIndex + 1);

			data.barcodes[i] = barcode;
			data.titles[i] = t;
		}
		return data;
	}

	public static Intent getSingleShareIntent(Context context, ShareProductsTask.ShareTaskParameters params, String url) {
		String[] productTitles = params.productTitles;
		String[] barcodes = params.barcodes;

		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		intent.setType("text/plain");
		String subject = context.getResources().getString(R.string.share_product_subject);

		// Only the first product's title is used. A null title falls back to a fixed phrase in the
		// subject.
		if (productTitles[0] != null)
			subject = subject.replace("$product_title", productTitles[0]);
		else
			subject = subject.replace("$product_title", "this product");

		String body = "";

		// With a null first title the body stays empty and does not include the URL.
		if (productTitles[0] != null) {
			// On this one API level the URL goes before the message text. On every other level it
			// is appended after it.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
				body = url;
				body = body + "\n\n" + context.getResources().getString(R.string.share_product_body);
				body = body.replace("$product_title", productTitles[0]);
			} else {
				body = context.getResources().getString(R.string.share_product_body);
				body = body.replace("$product_title", productTitles[0]);
				body = body + "\n\n" + url;
			}
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The file name is fixed, so each single or history share writes over the same CSV.
		String filePath = Utils.getExternalCacheDir(context) + "/" + context.getResources().getString(R.string.shared_products_file_name) + ".csv";
		File file = new File(filePath);

		DatabaseHelper db = DatabaseHelper.getInstance(context);

		// The column headers come from string resources. The CSV is attached below only if the
		// file exists after this call.
		db.generateRawBarcodesFile(context.getApplicationContext(), filePath, context.getResources().getString(R.string.upc), context.getResources().getString(R.string.title), barcodes, productTitles);

		if (file.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		return intent;
	}

	public static Intent getHistoryMultiShareIntent(Context context, ShareProductsTask.ShareTaskParameters params, String url) {
		String[] productTitles = params.productTitles;
		String[] barcodes = params.barcodes;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String subject;
		String body;
		// Singular or plural format strings are chosen by count, and each receives the count and
		// the URL as format arguments.
		if (barcodes.length == 1) {
			subject = context.getResources().getString(R.string.share_item_subject, barcodes.length);
			body = context.getResources().getString(R.string.share_item_body, barcodes.length, url);
		} else {
			subject = context.getResources().getString(R.string.share_items_subject, barcodes.length);
			body = context.getResources().getString(R.string.share_items_body, barcodes.length, url);
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		String filePath = Utils.getExternalCacheDir(context) + "/" + context.getResources().getString(R.string.shared_products_file_name) + ".csv";
		File file = new File(filePath);

		DatabaseHelper db = DatabaseHelper.getInstance(context);

		db.generateRawBarcodesFile(context.getApplicationContext(), filePath, context.getResources().getString(R.string.upc), context.getResources().getString(R.string.title), barcodes, productTitles);

		if (file.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}

		return intent;
	}

	public static Intent getListShareIntent(Context context, ShareProductsTask.ShareTaskParameters params, String url, String listName) {
		String[] productTitles = params.productTitles;
		String[] barcodes = params.barcodes;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String subject = context.getResources().getString(R.string.share_list_subject);
		subject = subject.replace("$list_name", listName);

		String body = context.getResources().getString(R.string.share_list_body);
		body = body.replace("$list_name", listName);
		body = body + "\n\n" + url;

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// Slashes in the list name become underscores so the name cannot point into a
		// subdirectory, for example "Home/Office" becomes "Home_Office.csv".
		String filePath = Utils.getExternalCacheDir(context) + "/" + listName.replace('/', '_') + ".csv";
		File file = new File(filePath);

		DatabaseHelper db = DatabaseHelper.getInstance(context);

		db.generateRawBarcodesFile(context.getApplicationContext(), filePath, context.getResources().getString(R.string.upc), context.getResources().getString(R.string.title), barcodes, productTitles);

		if (file.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		return intent;
	}
}
