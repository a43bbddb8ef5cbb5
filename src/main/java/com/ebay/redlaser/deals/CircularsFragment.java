/*
 * Shows one page at a time of a paged ad from a store as a zoomable image with tappable hotspots.
 * loadCircular gets the page's JSON from the disk cache or the network, and setupScreen reads the
 * page count, page number and hotspots from it. setupScreen then takes the page bitmap from a
 * cached JPEG or downloads it, and setupImage installs pan, pinch and tap handling. While a page
 * is shown, the next page's JSON and image are fetched ahead into the cache. mCurrentPage is the
 * shared state that every async result is checked against, so results for a page the user has left
 * never reach the screen.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ebay.redlaser.R;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.network.DiskCache;
import com.ebay.redlaser.tasks.AbstractNetworkAsyncTask;
import com.ebay.redlaser.tasks.AsyncTaskObject;
import com.ebay.redlaser.tasks.DownloadImageTask;
import com.ebay.redlaser.tasks.NetworkTaskParameters;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.uicomponents.HotspotImageView;
import com.ebay.redlaser.uicomponents.OnSwipeChangeListener;
import com.ebay.redlaser.utils.APITaskExecutor;
import com.ebay.redlaser.utils.Util;
import com.ebay.redlaser.utils.base.IAPITaskExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

/**
 * Passes itself to the APITaskExecutor built in onCreate, which can query isActive.
 */
public class CircularsFragment extends SherlockFragment implements IAPITaskExecutor {
	
	private static final String TAG = "CircularsFragment";
	private APITaskExecutor mTaskExecutor;

	
	/**
	 * pageNum records which page a request was made for, so onPostExecute can tell the visible
	 * page from a prefetch.
	 */
	private class CircularTaskParameters extends NetworkTaskParameters {
		int pageNum;
	}
	
	private class ImageTaskParameters extends NetworkTaskParameters {
		/**
		 * When false, the downloaded bitmap is written to the circulars image cache but is neither
		 * assigned to bm nor shown.
		 */
		boolean doSetImage = true;
	}	
	
	
	/**
	 * Replaced with the ad page's list in setupScreen; circularTap reads it, and the touch handler
	 * passes it to the image view for drawing.
	 */
	ArrayList<HotspotObject> mHotspots = new ArrayList<HotspotObject>();
	int mImageWidth, mImageHeight;

	
	/**
	 * Turns the streamed JSON response into a CircularObject; what happens next depends on whether
	 * its page is still the current one.
	 */
	private class GetCircularTask extends AbstractNetworkAsyncTask {

		public GetCircularTask(Activity activity) {
			super(activity);
		}

		@Override
		protected Object parseResponse(Object response) throws ParseException, JSONException, IOException {
			InputStream in = (InputStream)response;
			
			CircularObject obj = JsonParser.getCircularObject(in);
						
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				// Example: on page 3, the prefetch for page 4 arrives with pageNum 4, so instead
				// of showing it only its image is downloaded, with doSetImage false, and written
				// as circular_4.jpg.
				if (((CircularTaskParameters)mParameters).pageNum == mCurrentPage) {
					mCircular = (CircularObject)result;			
					setupScreen();
				} else {
					try {
						ImageTaskParameters params = new ImageTaskParameters();
						AdPageObject adpage = ((CircularObject)result).getAdPage();					
						params.url = new URL(adpage.getImgurl());
						params.doShowNetworkError = true;
						params.doSetImage = false;
						// The same page-1-only flag is set in loadCircular and setupScreen.
						if (mCurrentPage == 1) {
							params.doFinishOnDismissError = true;
						}
						
						GetImageTask prefetchTask = new GetImageTask(getActivity());
						// Overrides the page taken from mCurrentPage in the constructor, so the
						// cache file is named for the prefetched page and not the visible one.
						prefetchTask.page = ((CircularTaskParameters)mParameters).pageNum;
						prefetchTask.execute(params);
					} catch (MalformedURLException e){
						e.printStackTrace();	
						
					}
				}
			}

			// The superclass handler runs for every result, including null.
			super.onPostExecute(result);
		}
		
	}
	
	private class GetImageTask extends DownloadImageTask {

		/**
		 * The page this bitmap belongs to; it names the cache file circular_<page>.jpg and is
		 * compared with mCurrentPage before display.
		 */
		int page = 0;
		
		public GetImageTask(Activity activity) {
			super(activity);
			this.page = mCurrentPage;
		}

		@Override
		protected Object doInBackground(NetworkTaskParameters... params) {
			Object result = super.doInBackground(params);
			
			// A stale result becomes null, so onPostExecute skips setupImage and the old page's
			// bitmap never replaces the new one. A prefetch is never shown, so it is cached whatever
			// page is on screen.
			if (((ImageTaskParameters)mParameters).doSetImage && page != mCurrentPage) {
				Log.d(TAG, "circular page changed!");
				result = null;
			} else {
				// The bitmap is saved as a quality-100 JPEG under the external cache's circulars
				// folder, where setupScreen looks for it next time.
				if (result != null && getActivity() != null) {
					Bitmap bitmap = (Bitmap)result;
					try {
						String path = com.ebay.redlaser.history.cache.Utils.getExternalCacheDir(getActivity()) + "/circulars";
						Log.d(TAG, "write circulars image: " + this.page);
						File dir = new File(path);
						if (!dir.exists()){
							// If the folder cannot be created, the FileOutputStream constructor
							// throws FileNotFoundException, which is only logged; the bitmap is
							// still returned.
							dir.mkdir();
						}
						File file = new File(dir, "circular_" + this.page + ".jpg");
						FileOutputStream fs;	
						fs = new FileOutputStream(file);
						try {
							bitmap.compress( Bitmap.CompressFormat.JPEG, 100, fs );
							fs.flush();
						} finally {
							fs.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The page is checked again because the user can change page between doInBackground
			// and this call.
			if (result != null && ((ImageTaskParameters)mParameters).doSetImage && page == mCurrentPage) {
				bm = (Bitmap)result;
				setupImage();				
			}
			
			super.onPostExecute(result);
		}
	}
	
	
	Button mBackButton;
	Button mFwdButton;
	TextView mPagetext;
	FrameLayout mImageLayout;
	ProgressBar mProgressbar;
	HotspotImageView mImage;
	
	CircularObject mCircular;
	/**
	 * mTask is the request for the visible page and mTask2 the next-page prefetch; each is
	 * cancelled before it is replaced.
	 */
	GetCircularTask mTask, mTask2;
	GetImageTask mImageTask;
	int mPageCount;
	/**
	 * Page numbers start at 1; setupScreen overwrites this with the page number in the parsed
	 * response.
	 */
	int mCurrentPage = 1;
	OnSwipeChangeListener mSwipeListener;
	ImageWorker mImageWorker;
	
	View mView;
	String savedItemClicked;
	Bitmap bm;

	/**
	 * matrix is the live transform drawn on the image. savedMatrix is a snapshot taken when a
	 * gesture starts, so each move is computed from it rather than stacked on the last move.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/**
	 * TAP after a press, DRAG once the finger moves 10 px or more, ZOOM after a second finger
	 * lands more than 10 px away, NONE after a second finger lifts.
	 */
	int mode = NONE;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int TAP = 3;	
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began; the zoom factor is the current spacing divided by this.
	 */
	float oldDist = 1f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built only here; onPause calls destroyTaskExecutor on it.
		mTaskExecutor = new APITaskExecutor(getActivity(), this);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
	    mView = inflater.inflate(R.layout.localstore_circulars_layout, null, false);                           
        
        mImageLayout = (FrameLayout) mView.findViewById(R.id.image_layout);
        mProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
        mPagetext = (TextView) mView.findViewById(R.id.pageText);
        mImage = (HotspotImageView) mView.findViewById(R.id.image);
        mBackButton = (Button)mView.findViewById(R.id.back_button);
    	mFwdButton = (Button)mView.findViewById(R.id.fwd_button); 
        
		return mView;
	}

	
	/**
	 * Loads only when no circular has been parsed yet, cancelling any leftover requests first.
	 */
	public void onResume() {
		super.onResume();
		
		this.mIsActive = true;
		if (mCircular == null) {
			if (mTask != null) mTask.cancel(true);
			if (mTask2 != null) mTask2.cancel(true);
			
			loadCircular();	
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		this.mIsActive = false;
		mTaskExecutor.destroyTaskExecutor();
	}
	
	/**
	 * Set true in onResume and false in onPause; reported through isActive.
	 */
	private boolean mIsActive = false;
	
	@Override 
	public void onResponseReceived(
			Object response) {
	}

	@Override 
	public void onLocationFailed() {
	}
	
	/*
	 * Returns whether or not the Fragment is active
	 */
	@Override
	public boolean isActive() { 
		return mIsActive;
	}	
	
	
	/**
	 * On a cache hit the JSON is parsed at once and the screen is filled. On a miss the image is
	 * cleared, the spinner shown, and a request queued that carries the same cache name.
	 */
	private void loadCircular() {
		DiskCache cache = new DiskCache(getActivity());
		
		InputStream stream = cache.getFromDisk("/circulars/" + "circularjson_" + mCurrentPage);
		if (stream == null) {
			mImage.setImageDrawable(null);
			mProgressbar.setVisibility(View.VISIBLE);
			try {
				CircularTaskParameters params = new CircularTaskParameters();
				// The query appends the merchantId, locationId and setName extras from the
				// activity's intent, plus the page number, to the common API parameters.
				params.url = new URL(Util.getAPICommonParams("circular", getActivity()) +
						"&merchantId=" + getActivity().getIntent().getExtras().getString("merchantId") +
						"&locationId=" + getActivity().getIntent().getExtras().getString("locationId") +
						"&setname=" + getActivity().getIntent().getExtras().getString("setName") +
						"&pagenum=" + mCurrentPage);
				
				params.isRLService = true; 
				params.cacheFileName = "/circulars/" + "circularjson_" + mCurrentPage;
				params.doShowNetworkError = true;
				params.pageNum = mCurrentPage;
				params.doReturnStreamFromNetwork = true;
				
				if (mCurrentPage == 1) {
					params.doFinishOnDismissError = true;
				}
				
				// Only one request for the visible page is kept; the earlier one is cancelled.
				if (mTask != null) {
					mTask.cancel(true);
				}
				
				mTask = new GetCircularTask(getActivity());		
				
				AsyncTaskObject obj = new AsyncTaskObject(params, mTask);
				mTaskExecutor.addAPICall(obj);
				mTaskExecutor.executeAPICalls();
				
			} catch (MalformedURLException e){
				e.printStackTrace();		
			}
		} else {
			mCircular = JsonParser.getCircularObject(stream);
			
			setupScreen();
		}
		
		// prefetch the next page if it is not cached yet
		if (mCurrentPage < mPageCount) {
			int page = mCurrentPage+1;		
			
			InputStream nextPageStream = cache.getFromDisk("/circulars/" + "circularjson_" + page);
			// The stream is opened only to test whether the page is cached, so it is closed
			// straight away.
			if (nextPageStream != null) {
				try {
					nextPageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (nextPageStream == null) {
			
				try {
					CircularTaskParameters params = new CircularTaskParameters();
					params.url = new URL(Util.getAPICommonParams("circular", getActivity()) +
							"&merchantId=" + getActivity().getIntent().getExtras().getString("merchantId") +
							"&locationId=" + getActivity().getIntent().getExtras().getString("locationId") +
							"&setname=" + getActivity().getIntent().getExtras().getString("setName") +
							"&pagenum=" + page);
					
					params.isRLService = true; 
					params.cacheFileName = "/circulars/" + "circularjson_" + page;
					params.doShowNetworkError = true;
					params.pageNum = page;
					params.doReturnStreamFromNetwork = true;
					
					if (mTask2 != null) {
						mTask2.cancel(true);
					}
					
					mTask2 = new GetCircularTask(getActivity());
					
					AsyncTaskObject obj = new AsyncTaskObject(params, mTask2);
					mTaskExecutor.addAPICall(obj);
					mTaskExecutor.executeAPICalls();
					
				} catch (MalformedURLException e){
					e.printStackTrace();			
				}
			}
		}
		
	}
	
	/**
	 * Fills the validity text from the circular's dates and the locationName extra, takes the page
	 * count and number, gets the bitmap, and wires the page buttons.
	 */
	private void setupScreen(){
		String loc = getActivity().getIntent().getExtras().getString("locationName");
		TextView txt = (TextView) mView.findViewById(R.id.validDatesText);
		String startdate = Utils.getShortDate(mCircular.getStartdate());
		String enddate = Utils.getShortDate(mCircular.getEnddate());
		txt.setText(getResources().getString(R.string.valid) + " "+ startdate + " " + getResources().getString(R.string.to).toLowerCase() + " " + enddate + " " + getResources().getString(R.string.at).toLowerCase() + " " + loc);
		mPageCount = mCircular.getPageCount();
		mCurrentPage = mCircular.getPagenum();
		AdPageObject adpage =  mCircular.getAdPage();
		if(adpage != null){
			mImageWidth = adpage.getWidth();
			mImageHeight = adpage.getHeight();
			mHotspots = adpage.getHotspots();
			String imgurl = adpage.getImgurl();
			
			File f = new File(com.ebay.redlaser.history.cache.Utils.getExternalCacheDir(getActivity())  + "/circulars/" + "circular_" + mCurrentPage + ".jpg");    
			// decodeFile returns null for a file it cannot decode, which then falls through to a
			// download just like a missing file.
			if (f.exists()) {
				bm = BitmapFactory.decodeFile(com.ebay.redlaser.history.cache.Utils.getExternalCacheDir(getActivity())  + "/circulars/" + "circular_" + mCurrentPage + ".jpg");
			} else {
				bm = null;
			}
					
			if (bm == null) {
				Log.d(TAG, "circular bitmap not found");
				mImage.setImageDrawable(null);
				
				mProgressbar.setVisibility(View.VISIBLE);
				
				try {
					ImageTaskParameters params = new ImageTaskParameters();
					params.url = new URL(imgurl);
					params.doShowNetworkError = true;
					if (mCurrentPage == 1) {
						params.doFinishOnDismissError = true;
					}
					
					// Built after mCurrentPage has been updated above, so its page matches the
					// page being shown.
					mImageTask = new GetImageTask(getActivity());
					mImageTask.execute(params);
					
				} catch (MalformedURLException e){
					e.printStackTrace();		
				}
			} else {
				setupImage();				
			}
			
	        
	        // Listeners are set again on every setupScreen call, replacing the earlier ones.
	        mBackButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The page text and buttons change at once, before the new page's data
					// arrives; both pending requests are cancelled so they do not compete with the
					// new load.
					if(mCurrentPage > 1){
						if (mTask != null) {
							mTask.cancel(true);
						}
						if (mTask2 != null) {
							mTask2.cancel(true);
						}
						
						mCurrentPage--;
						mPagetext.setText(mCurrentPage + " " + getResources().getString(R.string.of).toLowerCase() + " " + mPageCount);	
						setButtonFunctionalities();
						loadCircular();
					}					
				}
			});
	        
	        mFwdButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mCurrentPage < mPageCount){
						if (mTask != null) {
							mTask.cancel(true);
						}
						if (mTask2 != null) {
							mTask2.cancel(true);
						}
						
						mCurrentPage++;
						mPagetext.setText(mCurrentPage + " " + getResources().getString(R.string.of).toLowerCase() + " " + mPageCount);
						setButtonFunctionalities();
						loadCircular();
					}
				}
			});
	
	        
	        setButtonFunctionalities();
	        
			mPagetext.setText(mCurrentPage + " " + getResources().getString(R.string.of).toLowerCase() + " " + mPageCount);
			if (bm != null) {
				setupImage();
			}
		}
	}
	
	private void setButtonFunctionalities(){
		// With a single page, both buttons end up disabled, because page 1 also equals mPageCount.
		if(mCurrentPage == 1){
			mBackButton.setEnabled(false);
		} else {
			mBackButton.setEnabled(true);
		}
		
		if(mCurrentPage == mPageCount){
			mFwdButton.setEnabled(false);
		} else {
			mFwdButton.setEnabled(true);
		}		
	}
	
	/**
	 * Scales the bitmap down to fit inside the layout. Example: 1200x800 in a
	 * 600x900 layout gives ratio 0.5, drawn as 600x400. It returns identity when there is no
	 * bitmap, the layout is not measured yet (size 0), or the bitmap already fits.
	 */
	private Matrix calculateInitialMatrix() {
		Matrix retMatrix = new Matrix();
		
		int layoutWidth = mImageLayout.getWidth();
		int layoutHeight = mImageLayout.getHeight();
		if (bm != null && layoutWidth != 0 && layoutHeight != 0) {
			int bmWidth = bm.getWidth();
			int bmHeight = bm.getHeight();		
			if (bmWidth > layoutWidth || bmHeight > layoutHeight) {
				float ratio;
				// Compares aspect ratios by cross-multiplying, without division. Example: 1200*900
				// = 1,080,000 is more than 800*600 = 480,000, so width is the limiting side.
				if (bmWidth * layoutHeight > bmHeight * layoutWidth) {
					ratio = ((float)layoutWidth)/bmWidth;					
				} else {
					ratio = ((float)layoutHeight)/bmHeight;
				}
				Log.d(TAG, "scaling image at ratio=" + ratio);
				retMatrix.postScale(ratio, ratio);

			}		
		}
		
		return retMatrix;
	}		
	
    /**
     * Shows bm with the fitted matrix, resets both gesture matrices to it, installs the touch
     * handler and hides the spinner.
     */
    private void setupImage() {
    	
    	mImage.setImageBitmap(bm);					
    	mImage.setImageMatrix(calculateInitialMatrix());
    	
    	savedMatrix.set(calculateInitialMatrix());
    	matrix.set(calculateInitialMatrix());
    	

    	mImage.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dumpEvent(event);
				// Handle touch events here...
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					// Every press starts as TAP; only a move of 10 px or more turns it into DRAG,
					// so a release still in TAP counts as a tap.
					mode = TAP;
					break;
				case MotionEvent.ACTION_UP:
					if (mode == TAP) {
						// The tap is tested against the current matrix, so hotspots follow any pan
						// or zoom.
						circularTap(event.getX(), event.getY(), mImage.getWidth(), mImage.getHeight(), matrix);
					}
					
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// After a finger lifts from a pinch, the remaining finger neither drags nor
					// taps.
					mode = NONE; 
					Log.d(TAG, "mode=NONE");					
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					Log.d(TAG, "oldDist=" + oldDist);					
					// A pinch starts only when the fingers are more than 10 px apart, which keeps
					// the later division by oldDist away from tiny values.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;			
						Log.d(TAG, "mode=ZOOM");					
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// Straight-line distance from the press point.
					double delta = Math.sqrt((start.x - event.getX()) * (start.x - event.getX()) + (start.y - event.getY()) * (start.y - event.getY()));	
					Log.d(TAG, "delta = " + delta);
					// Panning needs a non-identity matrix, so an image shown unscaled cannot be
					// dragged until it is zoomed. The offset is the total distance from the press,
					// applied to the snapshot.
					if ((mode != ZOOM) && (mode != NONE) && (!matrix.isIdentity()) && delta>=10) {
						mode = DRAG;			
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y); // create the transformation in the matrix of point
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						Log.d(TAG, "newDist=" + newDist);					

						// Example: fingers 100 px apart at start and 150 px now give scale 1.5
						// about the midpoint.
						if (newDist > 1f) {
							matrix.set(savedMatrix);
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid.x, mid.y);
							// With no rotation the determinant is the product of the two axis
							// scales. Example: a 0.5 fit pinched by 1.6 gives 0.8 per axis and
							// 0.64, so it snaps back to the fit.
							if (getDeterminant(matrix) < 1) {
								matrix.set(calculateInitialMatrix());
							}
				
						}
					}
					break;
				}				

				mImage.setImageMatrix(matrix);
				
				// The hotspot overlay follows a shared preference that is read again on every
				// touch event.
				boolean showHotspot = getActivity().getSharedPreferences("redlaser_prefs", Context.MODE_PRIVATE)
						.getBoolean("com.ebay.redlaser.pref_show_hotspots", false);
				if (showHotspot) {
					mImage.setHotspots(mHotspots, matrix);
				} else {
					mImage.setHotspots(null, null);
				}
				mImage.invalidate();
				
				// The swipe listener is taken from the activity when it implements the interface.
				// Swiping is enabled only while the matrix is the identity.
				if(mSwipeListener == null) {
					if (getActivity() instanceof OnSwipeChangeListener)
						mSwipeListener = (OnSwipeChangeListener) getActivity(); 
				}
				if(mSwipeListener != null) {
					if(matrix.isIdentity())
						 mSwipeListener.onSwipeEnabled();
					else
						 mSwipeListener.onSwipeDisabled();
				}				
				return true; // indicate event was handled
			}
		
    	});
    	
		mProgressbar.setVisibility(View.GONE);
	
    }

    /**
     * Full 3x3 determinant of the row-major values from getValues, expanded by the rule of Sarrus.
     */
    private float getDeterminant(Matrix m) {
    	float[] values = new float[9];
    	m.getValues(values);
    	float det = (values[0]*values[4]*values[8]) + (values[1]*values[5]*values[6]) + (values[2]*values[3]*values[7])
    			- (values[2]*values[4]*values[6]) - (values[5]*values[7]*values[0]) - (values[8]*values[1]*values[3]);
    	return det;
    }
	/**
	 * Logs the action name, the pointer bits for pointer down and up events, and each pointer's id
	 * and position.
	 */
	private void dumpEvent(MotionEvent event) {
		   String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
		   StringBuilder sb = new StringBuilder();
		   int action = event.getAction();
		   int actionCode = action & MotionEvent.ACTION_MASK;
		   sb.append("event ACTION_" ).append(names[actionCode]);
		   if (actionCode == MotionEvent.ACTION_POINTER_DOWN
		         || actionCode == MotionEvent.ACTION_POINTER_UP) {
		      sb.append("(pid " ).append(
		      action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
		      sb.append(")" );
		   }
		   sb.append("[" );
		   for (int i = 0; i < event.getPointerCount(); i++) {
		      sb.append("#" ).append(i);
		      sb.append("(pid " ).append(event.getPointerId(i));
		      sb.append(")=" ).append((int) event.getX(i));
		      sb.append("," ).append((int) event.getY(i));
		      if (i + 1 < event.getPointerCount())
		         sb.append(";" );
		      }
		   		sb.append("]" );
		   Log.d(TAG, sb.toString());
	}
	   
	/**
	 * Needs at least two pointers. That holds for POINTER_DOWN, and for MOVE in ZOOM mode, because
	 * lifting a finger resets the mode to NONE.
	 */
	private float spacing(MotionEvent event) {
		  float x = event.getX(0) - event.getX(1);
		  float y = event.getY(0) - event.getY(1);
		  return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Writes the average of the first two pointers into point instead of allocating a new one.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		      float x = event.getX(0) + event.getX(1);
		      float y = event.getY(0) + event.getY(1);
		      point.set(x / 2, y / 2);
	}
	
	/**
	 * Each hotspot with exactly four coords is read as two corners in image pixels, mapped through
	 * the matrix, and tested against the touch. Each hit that has a deal logs a tracking event and
	 * opens it.
	 */
	private void circularTap(float touchX, float touchY, int imageWidth, int imageHeight, Matrix matrix) {
		
		// The touch is in view pixels, the same space the mapped hotspot corners are in.
		float origX = touchX;
		float origY = touchY;
		
		Iterator<HotspotObject> itr = mHotspots.iterator();
		while(itr.hasNext())
		{
			HotspotObject hotspot = itr.next();
			
			int[] coords = hotspot.getCoords();				
			if (coords.length == 4) {						
				float[] mappedPt1 = new float[2];
				float[] mappedPt2 = new float[2];
				
				mappedPt1[0] = coords[0];
				mappedPt1[1] = coords[1];						
				mappedPt2[0] = coords[2];
				mappedPt2[1] = coords[3];
				
				
				matrix.mapPoints(mappedPt1);
				matrix.mapPoints(mappedPt2);						
					
				// Example: corners (100,200) and (300,400) under a 0.5 scale map to (50,100) and
				// (150,200), so a tap at (120,150) hits. The first corner must be the smaller one
				// on both axes.
				if((origX >= mappedPt1[0]) && (origX <= mappedPt2[0]) && (origY >= mappedPt1[1]) && (origY <= mappedPt2[1])){

					final DealObject deal = hotspot.getDeal();
					if(deal != null){
						// The tracking event carries the merchantName extra from the activity's
						// intent.
						TrackingUtils.TrackingEvent trackEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
						trackEvent.eventType = "ANDR.WA_IMG_HSP_T"; 
						trackEvent.addEventData("m_name", getActivity().getIntent().getExtras().getString("merchantName"));					
						TrackingService.trackEvent(trackEvent);
						
						// The deal is handed to LocalStoreDealActivity as the "dealObject" extra.
						final Intent dealIntent = new Intent(getActivity(), LocalStoreDealActivity.class);	
						dealIntent.putExtra("dealObject", deal);
						startActivity(dealIntent);
					}                   
				}
			}
		}
	}

}
