/*
 * A horizontal scroll view that loads images only for ImageViews currently in the screen's
 * horizontal span. After each layout and each scroll change, it walks all descendant views
 * recursively. It gives on-screen ImageViews the URL registered for their view id through
 * setImageData and loads it with the ImageWorker set by setImageWorker. Off-screen ImageViews are
 * made invisible. With no worker set, registered URLs are not loaded.
 */
package com.ebay.redlaser.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.ebay.redlaser.history.cache.ImageWorker;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendedHorizontalScrollView extends HorizontalScrollView {

	private Context mContext;
	private ImageWorker mImageWorker;
	
	/**
	 * Read once in the constructor from the default display, and used as the right bound of the
	 * visibility test.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
	private static final String TAG="RecommendedHorizontalScrollView"; 
	
	private ArrayList<ImageView> mVisibleViews = new ArrayList<ImageView>();
	/**
	 * Maps a child view's id to its image URL. Views that share an id get the same URL.
	 */
	private HashMap<Integer, String> mImageMaps = new HashMap<Integer,String>(); 
	
	/**
	 * @param context
	 */
	public RecommendedHorizontalScrollView(Context context) {
		super(context);
		
		mContext = context;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public RecommendedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Layout moves children, so on-screen status is checked again after each pass.
		setImages(this);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	} 
	
	
    private void setImages(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();

        for ( int i=0; i < childCount; i++){
            if (viewGroup.getChildAt(i) instanceof ViewGroup){
                setImages((ViewGroup)viewGroup.getChildAt(i));
            }
            // The exact-class check means subclasses of ImageView are never loaded or hidden here.
            if (viewGroup.getChildAt(i).getClass().equals(ImageView.class)){

                ImageView view = (ImageView)viewGroup.getChildAt(i);
                int[] loc = new int[2];

                view.getLocationOnScreen(loc);
                int x = loc[0];

                // Load images only for views that are at least partly on screen
                if ((x + view.getWidth() > 0 && x + view.getWidth() < mScreenWidth)
                		|| (x > 0 && x < mScreenWidth) ){

                	String imgurl = mImageMaps.get(view.getId());
                	if(imgurl != null){
	                	// Clears the old bitmap before the worker loads the registered URL, so the
	                	// previous image does not stay up in its place.
	                	view.setImageBitmap(null);
	                    ImageUtils.setImage(mImageWorker, mContext, imgurl, view);
	                }
                	view.setVisibility(View.VISIBLE);

                }
                else {
                	String imgurl = mImageMaps.get(view.getId());
                		// INVISIBLE keeps the view's space in the layout, so hiding it does not
                		// shift the positions of the other children.
                		view.setVisibility(View.INVISIBLE); 
                	
                }
            } 
        }
    }

    public void setImageData(final int id, final String imageUrl) {
       	// A later call for the same id replaces the earlier URL. The new URL is used at the next
       	// layout or scroll.
       	mImageMaps.remove(id);
    	mImageMaps.put(id, imageUrl);
    }
    
    public void clearImageData(){
        mImageMaps.clear();
    }


	/**
	 * Sets the ImageWorker so we can lazily fetch the images.
	 * 
	 * @param imageWorker
	 */
	public void setImageWorker(ImageWorker imageWorker){
		mImageWorker = imageWorker;
	}

	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each scroll change runs the full walk again, so visible views with a URL get a new load
        // request on every scroll step.
        setImages(this);
    }

}
