/*
 * Shows a product's review summary and review list inside the product details screen. onCreate
 * reads the barcode from the hosting activity's intent and derives a cache file name.
 * onActivityCreated then calls makeProdReviewsCall, which first draws any cached reviews and then
 * queues a network task; that task's parsed Product comes back through onPostExecute into
 * updateUI. The product field is state shared by all of these: it is restored from the saved
 * bundle, overwritten by the cache and network parsers, and read later by the list's click
 * handler. The task executor is destroyed in onPause, and isActive reports whether the fragment is
 * between onResume and onPause.
 */
package com.ebay.redlaser.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DensityMetricAccessor;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.CacheUtils;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;
import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.RedLaserExtras;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

/**
 * Implements IAPITaskExecutor so the APITaskExecutor built in onCreate can ask isActive().
 * Responses are handled in the task's own onPostExecute, which is why onResponseReceived is empty.
 */
public class ProductDetailsReviewsFragment extends SherlockFragment implements
		IAPITaskExecutor {

	private static final String TAG = ProductDetailsReviewsFragment.class
			.getSimpleName();

	/**
	 * Null until it is restored from saved state or parsed from the cache or the network. It is
	 * serialized in onSaveInstanceState, so a recreated fragment redraws from it instead of
	 * loading again.
	 */
	private Product product;
	/**
	 * Set true in onResume and false in onPause; isActive() returns it.
	 */
	private boolean mIsActive = false; // APITaskExecutor interface element
	/**
	 * Null until the first updateUI. That null check is what limits adding the list header and
	 * footer to a single time.
	 */
	private ReviewAdapter mAdapter;

	/**
	 * Built from the barcode and the screen density. The same name is read from the disk cache in
	 * makeProdReviewsCall and is passed to the network task as its cacheFileName.
	 */
	private String rCacheFileName;

	private String reviewsJson;
	String mBarcode;
	int mBarcodeType;
	/**
	 * The barcode type in the string form returned by BarcodeResult.getBarcodeType; it is sent as
	 * the btype query parameter.
	 */
	String bType;
	int dpi;
	String udid;

	private DownloadProdReviewsTask mDownloadProdReviewsTask;
	APITaskExecutor mTaskExecutor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// reloadData must run here, before onActivityCreated, because makeProdReviewsCall needs
		// mBarcode, bType and rCacheFileName to be set.
		super.onCreate(savedInstanceState);
		// Task executor used for the api tasks of this fragment
		mTaskExecutor = new APITaskExecutor(getActivity(), this);
		// If we end up with a bundle created after being destroyed, we need to
		// load our product
		if (savedInstanceState != null) {
			// When a product is restored here, makeProdReviewsCall redraws from it and skips both
			// the cache read and the network call.
			product = (Product) savedInstanceState
					.getSerializable("product");
		}
		reloadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.product_details_reviews, container,
				false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsActive = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// updateUI looks its views up through getActivity().findViewById, so the reviews call
		// waits until the layout inflated in onCreateView exists.
		super.onActivityCreated(savedInstanceState);

		// Load the product reviews
		makeProdReviewsCall();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save our product so the details aren't destroyed
		outState.putSerializable("product", product);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes the create-QR and rate items from the options menu while this fragment
		// contributes to it.
		menu.removeItem(R.id.menu_create_qr);
		menu.removeItem(R.id.menu_rate);
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
		// The executor is created only in onCreate, and the reviews call is queued only from
		// onActivityCreated, so a later onResume does not queue the request again.
		mTaskExecutor.destroyTaskExecutor();
	}

	/*****************************************************************************
	 * HELPER FUNCTIONS
	 ****************************************************************************/

	/**
	 * Reset the data from the intent and init any other globals that depend on
	 * this data.
	 * 
	 * call this in onCreate(Bundle)
	 */
	private void reloadData() {
		// getExtras() is dereferenced directly, so the activity's intent must carry extras holding
		// barcode and barcode_type.
		mBarcode = getActivity().getIntent().getExtras()
				.getString("barcode");
		mBarcodeType = getActivity().getIntent().getExtras()
				.getInt("barcode_type");

		// A BarcodeResult is filled here only to turn the numeric type into the string that
		// getBarcodeType returns.
		BarcodeResult br = new BarcodeResult();
		br.barcodeString = mBarcode;
		br.barcodeType = mBarcodeType;

		bType = br.getBarcodeType();

		dpi = DensityMetricAccessor.getInstance().getDensityDpi(getActivity());
		udid = RedLaserExtras.getDeviceID(getActivity().getContentResolver());

		// Because dpi is part of the name, the same barcode on screens of different density uses
		// different cache files.
		rCacheFileName = new CacheUtils().getReviewsCacheFileName(mBarcode, dpi);
	}

	/**
	 * Load the product reviews from the cache and then from the network
	 */
	private void makeProdReviewsCall() {
		// If we restored the state, we don't want to refresh
		if (product != null) {
			// A restored product gets the full draw (showRefreshing false), and no cache read or
			// network request follows.
			updateUI(product, false);
		} else {

			// Load from cache
			DiskCache cache = new DiskCache(getActivity());
			// A null stream means nothing is cached for this barcode and density. The network
			// request below runs in both cases.
			InputStream stream = cache.getFromDisk(rCacheFileName);
			if (stream != null) {
				reviewsJson = cache.streamToString(stream);
				try {
					ProductReviewsParser prp = new ProductReviewsParser(
							reviewsJson);
					// Only the first parsed product is used. With an empty array the product stays
					// null, and updateUI puts a new Product in its place. Passing true keeps the
					// header score and stars untouched until the network result arrives.
					Product[] p = prp.getProducts();
					if (p.length > 0) {
						this.product = p[0];
					}
					updateUI(product, true);
				} catch (Exception e) {
					// carry on. this is a cache thing so we shouldn't care
				}
			}

			// Load from network
			try {
				// Start an async task to call the network and load the
				// product reviews from the network
				NetworkTaskParameters params = new NetworkTaskParameters();
				params.cacheFileName = rCacheFileName;
				// Asks for page 1 with a page size of 10. The barcode goes through
				// UpcUtility.validateCode before it is appended, and bType is sent as btype.
				params.url = new URL(Util.getAPICommonParams(
						"productreviews",
						getActivity())
						+ "&barcode="
						+ UpcUtility.validateCode(mBarcode)
						+ "&btype="
						+ bType
						+ "&pagenum="
						+ 1
						+ "&pagesize="
						+ 10);
				params.isRLService = true;
				params.doShowNetworkError = true;
				// Kept in a field so that onPostExecute hands asyncTaskFinished the same instance
				// that asyncTaskStarted received.
				mDownloadProdReviewsTask = new DownloadProdReviewsTask(
						getActivity());

				AsyncTaskObject obj = new AsyncTaskObject(params,
						mDownloadProdReviewsTask);

				// The call is queued and then executed. The host is then told that the task
				// started, and the cast requires that host to be a ProductDetailsActivity.
				mTaskExecutor.addAPICall(obj);
				// Bam! Off to the network we go
				mTaskExecutor.executeAPICalls();
				((ProductDetailsActivity) getActivity())
						.asyncTaskStarted(mDownloadProdReviewsTask);
			} catch (MalformedURLException e) {
				// With a malformed URL no task is started or reported, and whatever the cache drew
				// stays on screen.
				e.printStackTrace();
			}
		}
	}

	/**
	 * A private method to refresh our UI based on the current product
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void updateUI(Product p, boolean showRefreshing) {
		// Once the fragment is detached (getActivity() null) nothing is drawn, since every view
		// lookup goes through the activity. A null product while attached is replaced by a new
		// Product.
		if (p == null || getActivity() == null) {
			if (getActivity() == null)
				return;

			p = new Product();
		}
		// The progress bar is hidden on every attached call, whether the data came from the cache,
		// the saved state or the network.
		getActivity().findViewById(R.id.reviewsProgressBar).setVisibility(
				View.GONE);

		// The drawn product becomes the shared one, and the item click handler reads it at tap
		// time.
		this.product = p;

		// If we need to show just the base info like scanning take that info
		// and put in to the layout
		if (!showRefreshing) {

			// show product review
			ProductReview revs = product.getProductReview();

			// get overall score
			double score = revs.getOverallScore();

			// Set review subtitle
			TextView sub = (TextView) getActivity().findViewById(
					R.id.review_product_subtitle);
			sub.setText(String.valueOf(score));

			// Set the number of reviews
			TextView numReviews = (TextView) getActivity().findViewById(
					R.id.reviews_nor);
			numReviews.setText("(" + String.valueOf(revs.getNumReviews()) + ")");

			// Define star images
			ImageView star1 = (ImageView) getActivity().findViewById(
					R.id.reviews_star1);
			ImageView star2 = (ImageView) getActivity().findViewById(
					R.id.reviews_star2);
			ImageView star3 = (ImageView) getActivity().findViewById(
					R.id.reviews_star3);
			ImageView star4 = (ImageView) getActivity().findViewById(
					R.id.reviews_star4);
			ImageView star5 = (ImageView) getActivity().findViewById(
					R.id.reviews_star5);

			// With zero or fewer reviews every header star gets the no-review image. The score
			// checks below still replace any star whose threshold the score reaches.
			if (revs.getNumReviews() <= 0) {
				// no reviews: show the empty stars
				star1.setImageResource(R.drawable.star_noreview);
				star2.setImageResource(R.drawable.star_noreview);
				star3.setImageResource(R.drawable.star_noreview);
				star4.setImageResource(R.drawable.star_noreview);
				star5.setImageResource(R.drawable.star_noreview);
			} else {
				// set product rating info
				sub.setVisibility(TextView.VISIBLE);
				numReviews.setVisibility(TextView.VISIBLE);
			}
			star1.setClickable(false);
			star2.setClickable(false);
			star3.setClickable(false);
			star4.setClickable(false);
			star5.setClickable(false);

			// Handle the star images
			if (score >= 0.5 && score < 1.0) {
				star1.setImageResource(R.drawable.star_half_full);
			} else if (score >= 1.0) {
				star1.setImageResource(R.drawable.star_full);
			}
			if (score >= 1.5 && score < 2.0) {
				star2.setImageResource(R.drawable.star_half_full);
			} else if (score >= 2.0) {
				star2.setImageResource(R.drawable.star_full);
			}
			if (score >= 2.5 && score < 3.0) {
				star3.setImageResource(R.drawable.star_half_full);
			} else if (score >= 3.0) {
				star3.setImageResource(R.drawable.star_full);
			}
			if (score >= 3.5 && score < 4.0) {
				star4.setImageResource(R.drawable.star_half_full);
			} else if (score >= 4.0) {
				star4.setImageResource(R.drawable.star_full);
			}
			if (score >= 4.5 && score < 5.0) {
				star5.setImageResource(R.drawable.star_half_full);
			} else if (score >= 5.0) {
				star5.setImageResource(R.drawable.star_full);
			}

		}

		ListView list = (ListView) getActivity().findViewById(R.id.reviews_list);

		// Load the data in to the list view
		if (mAdapter == null) {
			// The header and footer are added only on the first call, so they are added once. They
			// are added before setAdapter below, which older ListView versions require.
			View reviewsHeader = getLayoutInflater(null).inflate(
					R.layout.product_details_reviews_header, null);
			list.addHeaderView(reviewsHeader, null, false);
			View reviewsFooter = getLayoutInflater(null).inflate(
					R.layout.product_details_footer, null);
			list.addFooterView(reviewsFooter, null, false);
		}
		// A new adapter is built on every call from the current product's review list, so the list
		// reflects the most recent updateUI.
		mAdapter = new ReviewAdapter(getActivity(), R.layout.review_item,
				product.getProductReview().getReviews());

		// The listener reads the product field when an item is tapped, not the p passed in, so it
		// always uses the newest reviews.
		AdapterView.OnItemClickListener reviewsListItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				final ProductReview pRev = product.getProductReview();
				Review rev = null;
				ArrayList<Review> reviews = pRev.getReviews();
				if (reviews.size() > 0) {
					// position 0 is the list header
					rev = pRev.getReviews().get(position - 1);
				}
				if (rev != null) {
					// Records a tapped-review event carrying the review's score before the popup
					// is built.
					TrackingUtils.TrackingEvent event = Objects.requireNonNull(new TrackingUtils(
							getActivity())).new TrackingEvent();
					event.eventType = "ANDR.TAPPED_REVIEW";
					event.addEventData("score", String.valueOf(rev.getScore()));
					TrackingService.trackEvent(event);
					LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					View reviewPopupLayout = inflater.inflate(
							R.layout.review_popup, null);
					// The popup uses the default date style, while list rows use MEDIUM with the
					// default locale. A null date leaves the date view with the text from its
					// layout.
					DateFormat df = DateFormat.getDateInstance();

					((TextView) reviewPopupLayout
							.findViewById(R.id.reviewTitleTextView))
							.setText(rev.getTitle());
					((TextView) reviewPopupLayout
							.findViewById(R.id.reviewerTextView)).setText(rev
							.getReviewer());
					if (rev.getDate() != null) {
						((TextView) reviewPopupLayout
								.findViewById(R.id.reviewDateTextView)).setText(df
								.format(rev.getDate()));
					}
					((TextView) reviewPopupLayout
							.findViewById(R.id.reviewDescTextView)).setText(rev
							.getText());
					ImageView star1 = (ImageView) reviewPopupLayout
							.findViewById(R.id.review_item_star1);
					ImageView star2 = (ImageView) reviewPopupLayout
							.findViewById(R.id.review_item_star2);
					ImageView star3 = (ImageView) reviewPopupLayout
							.findViewById(R.id.review_item_star3);
					ImageView star4 = (ImageView) reviewPopupLayout
							.findViewById(R.id.review_item_star4);
					ImageView star5 = (ImageView) reviewPopupLayout
							.findViewById(R.id.review_item_star5);
					star1.setClickable(false);
					star2.setClickable(false);
					star3.setClickable(false);
					star4.setClickable(false);
					star5.setClickable(false);
					double score = rev.getScore();
					// Same half and full star thresholds as the header. Popup stars that are not
					// reached keep their image from the layout.
					if (score >= 0.5 && score < 1.0) {
						star1.setImageResource(R.drawable.star_half_full);
					} else if (score >= 1.0) {
						star1.setImageResource(R.drawable.star_full);
					}
					if (score >= 1.5 && score < 2.0) {
						star2.setImageResource(R.drawable.star_half_full);
					} else if (score >= 2.0) {
						star2.setImageResource(R.drawable.star_full);
					}
					if (score >= 2.5 && score < 3.0) {
						star3.setImageResource(R.drawable.star_half_full);
					} else if (score >= 3.0) {
						star3.setImageResource(R.drawable.star_full);
					}
					if (score >= 3.5 && score < 4.0) {
						star4.setImageResource(R.drawable.star_half_full);
					} else if (score >= 4.0) {
						star4.setImageResource(R.drawable.star_full);
					}
					if (score >= 4.5 && score < 5.0) {
						star5.setImageResource(R.drawable.star_half_full);
					} else if (score >= 5.0) {
						star5.setImageResource(R.drawable.star_full);
					}

					// FEATURE_NO_TITLE is requested before setContentView, as Dialog requires. The
					// window is sized to full width once it has content, and a tap outside or on
					// the close button dismisses it.
					final Dialog reviewDialog = new Dialog(getActivity());
					reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
					reviewDialog.setContentView(reviewPopupLayout);
					reviewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					reviewDialog.setCanceledOnTouchOutside(true);
					reviewDialog.show();

					ImageView closeBtn = (ImageView) reviewPopupLayout
							.findViewById(R.id.closeReviewPopupBtn);
					closeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (reviewDialog.isShowing())
								reviewDialog.dismiss();
						}
					});
				}
			}
		};

		// The adapter and the click listener are attached only when there is at least one review.
		// With none, the list gets no new adapter and can fall back to the empty view set below.
		if (mAdapter.getCount() > 0) {
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(reviewsListItemClickListener);
		}

		// Display empty reviews view
		View emptyView = getActivity().getLayoutInflater().inflate(
				R.layout.empty_offers_result, null);
		// A new empty view is built on every call and starts as GONE; the list's setEmptyView
		// decides when it shows. It is added to the list's parent, which must be a ViewGroup.
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView emptyOffersTitle = (TextView) emptyView
				.findViewById(R.id.emptyOffersInfoTitle);
		emptyOffersTitle.setText(R.string.emptyReviewsInfoTitle);
		TextView emptyOffersDesc = (TextView) emptyView
				.findViewById(R.id.emptyOffersInfoDesc);
		emptyOffersDesc.setText(R.string.emptyReviewsInfoDesc);
		emptyView.setVisibility(View.GONE);
		View oldEmptyView = list.getEmptyView();
		// The previous empty view is detached first, so that repeated calls (cache, then network)
		// do not leave extra copies in the parent.
		if (oldEmptyView != null && oldEmptyView.getParent() instanceof ViewGroup) {
			((ViewGroup) oldEmptyView.getParent()).removeView(oldEmptyView);
		}
		list.setEmptyView(emptyView);
		((ViewGroup) list.getParent()).addView(emptyView);

		list.setVisibility(View.VISIBLE);
	}

	/*****************************************************************************
	 * PRIVATE CLASSES
	 ****************************************************************************/

	private class ReviewAdapter extends ArrayAdapter<Review> {

		/**
		 * getCount and getView read this reference rather than the superclass's storage.
		 */
		private ArrayList<Review> reviews;

		public ReviewAdapter(Context context, int textViewResourceId,
				ArrayList<Review> objects) {
			super(context, textViewResourceId, objects);
			reviews = objects;
		}

		public int getCount() {
			return reviews.size();
		}

		/**
		 * Reuses convertView when one is given. Every star is reset to empty before the thresholds
		 * are applied, because a recycled row may still show the stars of an earlier review.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Inflate the view if needed
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.review_item, null);
			}

			Review r = reviews.get(position);

			if (r != null) {
				TextView title = (TextView) v.findViewById(R.id.review_title);
				TextView text = (TextView) v.findViewById(R.id.review_text);

				if (title != null) {
					title.setText(r.getTitle());
				}

				if (text != null) {
					text.setText(r.getText());
				}
				// Show Item
				v.findViewById(R.id.review_item_details).setVisibility(
						View.VISIBLE);
				// Shows the row's details and hides its loading indicator once a review is bound.
				v.findViewById(R.id.itemLoading).setVisibility(View.GONE);

				ImageView star1 = (ImageView) v
						.findViewById(R.id.review_item_star1);
				ImageView star2 = (ImageView) v
						.findViewById(R.id.review_item_star2);
				ImageView star3 = (ImageView) v
						.findViewById(R.id.review_item_star3);
				ImageView star4 = (ImageView) v
						.findViewById(R.id.review_item_star4);
				ImageView star5 = (ImageView) v
						.findViewById(R.id.review_item_star5);
				star1.setClickable(false);
				star2.setClickable(false);
				star3.setClickable(false);
				star4.setClickable(false);
				star5.setClickable(false);
				double score = r.getScore();
				star1.setImageResource(R.drawable.star_empty);
				star2.setImageResource(R.drawable.star_empty);
				star3.setImageResource(R.drawable.star_empty);
				star4.setImageResource(R.drawable.star_empty);
				star5.setImageResource(R.drawable.star_empty);

				// As in the header, a score of 0.5 or more shows the first star half full.
				if (score >= 0.5 && score < 1.0) {
					star1.setImageResource(R.drawable.star_half_full);
				} else if (score >= 1.0) {
					star1.setImageResource(R.drawable.star_full);
				}
				if (score >= 1.5 && score < 2.0) {
					star2.setImageResource(R.drawable.star_half_full);
				} else if (score >= 2.0) {
					star2.setImageResource(R.drawable.star_full);
				}
				if (score >= 2.5 && score < 3.0) {
					star3.setImageResource(R.drawable.star_half_full);
				} else if (score >= 3.0) {
					star3.setImageResource(R.drawable.star_full);
				}
				if (score >= 3.5 && score < 4.0) {
					star4.setImageResource(R.drawable.star_half_full);
				} else if (score >= 4.0) {
					star4.setImageResource(R.drawable.star_full);
				}
				if (score >= 4.5 && score < 5.0) {
					star5.setImageResource(R.drawable.star_half_full);
				} else if (score >= 5.0) {
					star5.setImageResource(R.drawable.star_full);
				}

				TextView reviewer = (TextView) v
						.findViewById(R.id.reviewerTextView);
				if (r.getReviewer() != null) {
					reviewer.setText(r.getReviewer());
				}
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM,
						Locale.getDefault());
				TextView reviewDate = (TextView) v
						.findViewById(R.id.reviewDateTextView);
				if (r.getDate() != null) {
					reviewDate.setText(df.format(r.getDate()));
				}
				View reviewDivider = v.findViewById(R.id.reviews_divider);
				// The divider is hidden only above the first row, so the list does not start with
				// a separator line.
				if (position == 0) {
					reviewDivider.setVisibility(View.GONE);
				} else {
					reviewDivider.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}
	}

	/**
	 * Network task for downloading product reviews
	 * 
	 */
	private class DownloadProdReviewsTask extends AbstractNetworkAsyncTask {

		public DownloadProdReviewsTask(Activity activity) {
			super(activity);
		}

		@Override
		protected Object parseResponse(Object response) throws ParseException,
				JSONException {
			// Parses the response string with ProductReviewsParser, and the first product replaces
			// the shared one. With an empty array the previous product, possibly the one from the
			// cache, is returned. A java.text.ParseException returns null, which updateUI turns
			// into a new Product.
			Product p;
			try {
				ProductReviewsParser prp = new ProductReviewsParser(
						(String) response);
				Product[] products = prp.getProducts();
				if (products.length > 0) {
					product = products[0];
				}
				p = product;
			} catch (java.text.ParseException e) {
				e.printStackTrace();
				p = null;
			}
			return p;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			Product p = (Product) result;

			// Draws the full view, including score and stars, from the network result, then tells
			// the activity the task finished, but only while attached.
			updateUI(p, false);

			if (getActivity() != null) {
				((ProductDetailsActivity) getActivity())
						.asyncTaskFinished(mDownloadProdReviewsTask);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * This function is to be implemented by each network controlling activity
	 * and will be called for response processing when a task has received a
	 * processed/parsed response
	 * 
	 * @param result
	 *            the processed response object
	 */
	@Override
	public void onResponseReceived(Object result) {
	}

	@Override
	public void onLocationFailed() {
	}

	/**
	 * Returns true if the fragment is currently resumed
	 * 
	 * @return true if the fragment is resumed
	 */
	@Override
	public boolean isActive() {
		return mIsActive;
	}
}
