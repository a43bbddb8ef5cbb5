/*
 * Draws the image and then outlines each hotspot rectangle on top of it in a translucent gray.
 * Each hotspot's stored corner coordinates are mapped through a matrix supplied with setHotspots.
 * No outlines are drawn until both the hotspot list and the matrix are set.
 */
package com.ebay.redlaser.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.deals.HotspotObject;

import java.util.ArrayList;
import java.util.Iterator;

public class HotspotImageView extends ImageView {

	ArrayList<HotspotObject> mHotspots;
	Matrix mMatrix;
	RectF rect = new RectF();
	Paint paint = new Paint();
	
	public HotspotImageView(Context context) {
		super(context);
	}

	public HotspotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HotspotImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int hotspotcolor = getContext().getResources().getColor(R.color.transparent_gray);
		if (mHotspots != null && mMatrix != null) {			
			Iterator<HotspotObject> itr = mHotspots.iterator();
			while (itr.hasNext()) {
				HotspotObject hotspot = itr.next();
				// coords holds two corners as left, top, right, bottom, and each corner is mapped
				// separately. With a matrix that scales by 2, coords 10, 20, 30, 40 become a
				// rectangle from 20, 40 to 60, 80.
				int[] coords = hotspot.getCoords();
				float[] mappedPt1 = new float[2];
				float[] mappedPt2 = new float[2];
				mappedPt1[0] = coords[0];
				mappedPt1[1] = coords[1];
				mappedPt2[0] = coords[2];
				mappedPt2[1] = coords[3];
				mMatrix.mapPoints(mappedPt1);
				mMatrix.mapPoints(mappedPt2);				
				rect.set(mappedPt1[0], mappedPt1[1], mappedPt2[0], mappedPt2[1]);
				paint.setColor(hotspotcolor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3.0f);
				canvas.drawRect(rect, paint);
			}			
		}
	}	

	public void setHotspots(ArrayList<HotspotObject> hotspots, Matrix matrix) {
		mHotspots = hotspots;
		mMatrix = matrix;
	}
}
