/*
 * Turns a list of DealObject items into deal_item rows showing the title, an optional description,
 * the merchant, a divider and an image. The image is loaded through the application's shared
 * ImageWorker. Each inflated row keeps its child views in a ViewHolder stored as the row's tag, so
 * a recycled row skips the findViewById lookups. getView reads mItems, which setResults replaces
 * with a new list.
 */
package com.ebay.redlaser.deals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.data.DealObject;
import com.ebay.redlaser.history.cache.ImageWorker;

import java.util.ArrayList;

/*
 * Custom ArrayAdapter class that binds Deal
 * objects to custom ListView rows
 */
public class DealsArrayAdapter extends ArrayAdapter<DealObject>{
	/**
	 * Caches a row's child views so a recycled row can be rebound without searching its view tree
	 * again.
	 */
	static class ViewHolder {
		private TextView title;
		private TextView desc;
		private TextView merchant;
		private ImageView image;
		private View divider;
	}
	
	private LayoutInflater mInflater;
	private ArrayList<DealObject> mItems;
	private ImageWorker mImageWorker;
	
	public DealsArrayAdapter(Context context, int textViewResourceId, ArrayList<DealObject> items) {
		super(context, textViewResourceId, items);
		mInflater = LayoutInflater.from(context);
		// mItems starts as the same list reference that was handed to the superclass.
		mItems = items;
		
		// A non-null context must be an Activity whose application is a RedLaserApplication, or
		// this cast fails. With no worker, getView clears images instead of loading them.
		if (context != null) {
			RedLaserApplication app = (RedLaserApplication)((Activity)context).getApplication();
			mImageWorker = app.getImageWorker();
		}
	}
	
	public void setResults(ArrayList<DealObject> results) {
		mItems = results;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a holder tag is treated like no view at all and is inflated
		// fresh.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder)convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.deal_item, null);
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.image = (ImageView)convertView.findViewById(R.id.image);
			holder.desc = (TextView)convertView.findViewById(R.id.description);
			holder.merchant = (TextView)convertView.findViewById(R.id.merchant);			
			holder.divider = convertView.findViewById(R.id.divider);
			convertView.setTag(holder);
		}
		
		holder.title.setText(mItems.get(position).getTitle());

		// A null description hides the field. Because rows are recycled, visibility is set both
		// ways so a reused row never shows the previous item's text.
		if (mItems.get(position).getDescription() != null) {
			holder.desc.setText(mItems.get(position).getDescription());
			holder.desc.setVisibility(View.VISIBLE);
		} else {
			holder.desc.setVisibility(View.GONE);
		}

		holder.merchant.setText(mItems.get(position).getMerchant());		

		// Only the first row hides its divider. The state is reset on every bind, again because
		// rows are recycled.
		if (position == 0) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		
		String imageUrl = mItems.get(position).getImgUrl();

		// A missing URL still goes to the worker, which cancels the row's earlier load and clears
		// the image; without a worker the image is cleared here.
		if (mImageWorker != null && (holder.image != null)) {
			mImageWorker.loadImage(imageUrl, holder.image, 0);
			} else if (holder.image != null) {
			holder.image.setImageDrawable(null);
			}
		
		return convertView;
	}

}
