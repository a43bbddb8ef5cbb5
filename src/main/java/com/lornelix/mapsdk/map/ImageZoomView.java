/*
 * Draws a map source scaled and panned by a shared ZoomState, and redraws whenever that state
 * notifies it. The view state keeps the view size and the source size in step on layout and
 * whenever a source or bitmap is set, then notifies its observers. onDraw works out which part of
 * the source is visible and where on screen it goes, clamps both to the source bounds, and has the
 * source draw that part.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

class ImageZoomView extends View implements Observer {

    /**
     * Observed by this view, so any change reaches update and causes a redraw.
     */
    protected ZoomState zoomState;
    protected MapContainer source;
    protected Bitmap bitmap;

    /* Used by onDraw */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF visibleRect = new RectF();
    private final RectF drawRect = new RectF();

    /**
     * Holds the view and content sizes that ZoomState reads to work out the scale.
     */
    protected final ViewState viewState = new ViewState();

    
    public ImageZoomView(Context context) {
        super(context);
    }
    
    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    /**
     * Uses the bitmap's size as the content size; expects a non-null bitmap and a view that has
     * already been laid out.
     */
    public void setBitmap(Bitmap bmp) {
    	bitmap = bmp;
    	viewState.setDimensions(this.getWidth(), this.getHeight(),bitmap.getWidth(), bitmap.getHeight());
    	viewState.notifyObservers();
    	invalidate();
    }
    
    public void releaseSource() {
    	if(source != null) {
    		source.recycle();
    	}
    }
    
    /**
     * Recycles the current source, if any, before switching to the new one.
     */
    public void setSource(MapContainer newSource) {
    	if (source != null) {
    		source.recycle();
    	}
    	source = newSource; 
        // newSource must not be null, since its columns and rows are read at once.
        viewState.setDimensions(this.getWidth(), this.getHeight(), source.getColumns(), source.getRows());
        viewState.notifyObservers();
        invalidate();
    }
    
    /**
     * Unregisters from the old state first, so a replaced state no longer triggers redraws here.
     */
    public void setZoomState(ZoomState state) {
        if (zoomState != null) {
            zoomState.deleteObserver(this);
        }
        zoomState = state;
        zoomState.addObserver(this);
        invalidate();
    }
    
    public ZoomState getZoomState() {
    	return zoomState;
    }
    
    public ViewState getViewState() {
        return viewState;
    }
    
    private MapBundle bundle;

    @Override protected void onDraw(Canvas canvas) {
        if (source != null && zoomState != null) {
            viewState.refresh();
        	// The canvas is taken as twice the view size, and the factor 0.5 below cancels that
        	// out: zoomX equals computeWidth times the view width over the source width.
        	int canvasWidth = this.getWidth() * 2;
            int canvasHeight = this.getHeight() * 2;
            int width = source.getColumns();
            int height = source.getRows();
            float panX = zoomState.getOffsetX();
            float panY = zoomState.getOffsetY();
            float zoomX = zoomState.computeWidth(viewState) * canvasWidth / width * 0.5f;
            float zoomY = zoomState.computeHeight(viewState) * canvasHeight / height * 0.5f;

            // Modify the dimensions of both visibleRect and
            // drawRect so as to maintain the aspect ratio of the
            // source image

            visibleRect.left = panX * width - canvasWidth  / (2 * zoomX);
            visibleRect.top = panY * height - canvasHeight / (2 * zoomY);
            // Together with left, this centres the window on the pan point: panX 0.5 on 1000
            // columns, with canvasWidth 800 and zoomX 2, gives left 300 and right 700.
            visibleRect.right = visibleRect.left + canvasWidth / zoomX;
            visibleRect.bottom = visibleRect.top + canvasHeight / zoomY;
            
	        // The target rectangle reaches half the view size beyond each edge of the view's
	        // bounds.
	        drawRect.left = this.getLeft() - canvasWidth / 4;
	        drawRect.top =  this.getTop() - canvasHeight / 4;
	        drawRect.right = this.getRight() + canvasWidth  / 4;
	        drawRect.bottom = this.getBottom() + canvasHeight / 4;
	        
            // Where the window runs past the source, it is clamped to the edge and the target edge
            // moves in by the overshoot times the zoom, so the source keeps its scale.
            if (visibleRect.left < 0) {
                drawRect.left += -visibleRect.left * zoomX;
                visibleRect.left = 0;
            }
            if (visibleRect.right > width) {
                drawRect.right -= (visibleRect.right - width) * zoomX;
                visibleRect.right = width;
            }
            if (visibleRect.top < 0) {
                drawRect.top += -visibleRect.top * zoomY;
                visibleRect.top = 0;
            }
            if (visibleRect.bottom > height) {
                drawRect.bottom -= (visibleRect.bottom - height) * zoomY;
                visibleRect.bottom = height;
            }

        	// With alpha 0 and the default blend mode, this draws nothing over the canvas.
        	canvas.drawARGB(0, 255, 255, 255);
            source.draw(canvas, visibleRect, drawRect, zoomState.getMinScale(), paint);
        } 
    }

    /**
     * Once laid out, passes the new view size and the source size to the view state.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.viewState != null) {
        	if (this.source != null) {
        		int width = source.getColumns();
        		int height = source.getRows();
        		this.viewState.setDimensions(right - left, bottom - top, width, height);
        		this.viewState.notifyObservers();
        	}
        	this.viewState.notifyObservers();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        invalidate();
    }

	public void setBundle(MapBundle b) {
		bundle = b;
		invalidate();
	}
	
	public MapBundle getBundle() {
		return bundle;
	}
}
