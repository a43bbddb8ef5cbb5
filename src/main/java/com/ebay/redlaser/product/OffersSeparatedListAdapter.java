/*
 * Feeds a ListView from the items list of an Offers object, where each item is either an
 * OffersCategory header or an OffersPrice row. getView picks a builder by the item's exact class:
 * getHeaderView fills the category layout and getPriceView fills the price layout, each reusing
 * convertView when the list passes one back. Only price rows report as enabled, so headers cannot
 * be tapped. getItemViewType keeps headers and rows in separate recycling pools, so recycled
 * headers are not handed to the price builder. The online flag given at construction picks the
 * in-app-commerce label on each price row.
 */
package com.ebay.redlaser.product;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.product.mocha.IAC;

public class OffersSeparatedListAdapter implements ListAdapter {

    /**
     * Backing data; getCount, getItem and every view lookup index straight into its items list.
     */
    private Offers mProductResults;
    private Activity mActivity;
    /**
     * True for the online tab: rows with an IAC value show the ship-to-home label, otherwise the
     * pick-up-in-store label.
     */
    private boolean mOnline;

    public OffersSeparatedListAdapter(Activity activity, Offers rawOffers, boolean online) {
        mProductResults = rawOffers;
        mActivity = activity;
        mOnline = online;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which is what keeps header rows
     * from being tapped.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        Object o = getItem(position);
        // Exact class match, so a subclass of OffersPrice would count as disabled.
        return o.getClass().equals(OffersPrice.class);
    }

    public int getCount() {
        return mProductResults.items.size();
    }

    public Object getItem(int idx) {
        return mProductResults.items.get(idx);
    }

    public long getItemId(int position) {
        return 0;
    }

    public int getItemViewType(int position) {
        Object t = getItem(position);
        // Headers use type 0 and every other item type 1; both values must stay below the 2
        // returned by getViewTypeCount.
        if (t.getClass() == OffersCategory.class) return 0;
        return 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Object obj = getItem(position);

        if (obj.getClass().equals(OffersPrice.class)) {
            return getPriceView((OffersPrice)obj, convertView, parent);
        } else if (obj.getClass().equals(OffersCategory.class)) {
            return getHeaderView((OffersCategory)obj, convertView, parent);
        } else {
            return null;
        }

    }

    public int getViewTypeCount() {
        return 2;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isEmpty() {
        return false;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    public View getHeaderView(OffersCategory cat, View convertView, ViewGroup parent) {

        // The cast requires any recycled view to be a LinearLayout.
        View headerView = (LinearLayout)convertView;

        if (headerView == null) {
            headerView = mActivity.getLayoutInflater().inflate(R.layout.product_results_category_item, null);
        }

        //Use the Category object to set the header view's values
        ImageView image = (ImageView)headerView.findViewById(R.id.image);
        // Visibility is set in both branches because a recycled header may have had its image
        // hidden by an earlier category.
        if (cat.image == null) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageDrawable(cat.image);
            image.setVisibility(View.VISIBLE);
        }
        TextView title = (TextView)headerView.findViewById(R.id.title);
        // Category names are shown upper-cased, so "Online Stores" becomes "ONLINE STORES".
        title.setText(cat.name.toUpperCase());
        TextView subtitle = (TextView)headerView.findViewById(R.id.subtitle);
        subtitle.setText(cat.subtitle);

        return headerView;
    }

    public View getPriceView(OffersPrice price, View convertView, ViewGroup parent) {

        View priceView = (LinearLayout)convertView;

        if (priceView == null) {
            priceView = mActivity.getLayoutInflater().inflate(R.layout.product_results_price, null);
        }

        TextView tv = (TextView)priceView.findViewById(R.id.title);
        if (tv == null) {
            priceView = mActivity.getLayoutInflater().inflate(R.layout.product_results_price, null);
        }
        tv.setText(price.name);
        ImageView sourceImage = (ImageView)priceView.findViewById(R.id.review_source);
        ImageView scoreImage = (ImageView)priceView.findViewById(R.id.review_score);

        // A non-null review score marks the item as a review entry rather than a priced offer.
        // Each view touched in one branch is reset in the other, because one recycled view can
        // serve both kinds.
        if (price.reviewScore != null) {
            Log.d("listadapter", "In review node!");
            TextView snippet = (TextView)priceView.findViewById(R.id.subtitle);
            snippet.setText(price.itemDetail);
            snippet.setVisibility(View.VISIBLE);
            sourceImage.setVisibility(View.VISIBLE);
            sourceImage.setImageDrawable(price.reviewSource);
            scoreImage.setVisibility(View.VISIBLE);
            scoreImage.setImageDrawable(price.reviewScore);
            // Review rows hide the IAC area and the price and distance block, and clear price and
            // description text so nothing from a recycled offer row shows through.
            priceView.findViewById(R.id.iacLinearLayout).setVisibility(View.GONE);
            LinearLayout priceAndDistance = (LinearLayout)priceView.findViewById(R.id.price_and_distance);
            priceAndDistance.setVisibility(View.GONE);
            TextView priceItem = (TextView)priceView.findViewById(R.id.price);
            priceItem.setText("");
            TextView descriptionItem = (TextView)priceView.findViewById(R.id.description);
            descriptionItem.setText("");
        } else {
            //Not a review item, so hide the review images.
            TextView stdSubtitle = (TextView)priceView.findViewById(R.id.subtitle);
            // A null or empty detail hides the subtitle instead of leaving a blank line.
            if(price.itemDetail == null || price.itemDetail.length() == 0) {
                stdSubtitle.setVisibility(View.GONE);
	    } else {
                stdSubtitle.setText(price.itemDetail);
                stdSubtitle.setVisibility(View.VISIBLE);
            }
            sourceImage.setVisibility(View.GONE);
            scoreImage.setVisibility(View.GONE);
            LinearLayout priceAndDistance = (LinearLayout)priceView.findViewById(R.id.price_and_distance);
            priceAndDistance.setVisibility(View.VISIBLE);
            TextView priceItem = (TextView)priceView.findViewById(R.id.price);
            priceItem.setText(price.priceDisplay);
	    TextView descriptionItem = (TextView)priceView.findViewById(R.id.description);
            // The description stays hidden except in the "_AX" case below, which turns it back on.
            descriptionItem.setVisibility(View.GONE);
            TextView conditionItem = (TextView)priceView.findViewById(R.id.condition);
	    // Shown only when there is condition text; otherwise it is hidden so a recycled row's old
	    // condition does not linger.
	    if (price.condition != null && price.condition.length() != 0) {
		conditionItem.setText(price.condition);
		conditionItem.setVisibility(View.VISIBLE);
	    } else {
		View conditionView = priceView.findViewById(R.id.condition);
		conditionView.setVisibility(View.GONE);
	    }

            LinearLayout iacWrapper = (LinearLayout)priceView.findViewById(R.id.iacLinearLayout);
            TextView iacTextView = (TextView)priceView.findViewById(R.id.iacTextView);
            // The IAC.NONE index means the offer has no in-app commerce. For any other value the
            // label wording depends only on mOnline, not on which IAC value it is.
            if (price.iac == IAC.NONE.index()) {
                iacWrapper.setVisibility(View.GONE);
            } else if (mOnline) { //Online offer
                iacTextView.setText(R.string.ship_to_home);
                iacWrapper.setVisibility(View.VISIBLE);
            } else { //Local offer
                iacTextView.setText(R.string.pickup_instore);
                iacWrapper.setVisibility(View.VISIBLE);
            }

            //Special stylings for Membership Rewards points item
            if (price.currency.equals("_AX")) {
                // For the "_AX" currency, the price is struck through and the description and
                // condition get fixed resource strings. The else branch clears the strike-through
                // and restores the medium text appearance, so recycled rows lose that styling.
                descriptionItem.setVisibility(View.VISIBLE);
                descriptionItem.setText(mActivity.getResources().getString(R.string.membership_rewards));
                descriptionItem.setTextColor(mActivity.getResources().getColor(R.color.subtitle_gray));
                descriptionItem.setTextSize(14);
                priceItem.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                conditionItem.setText(mActivity.getResources().getString(R.string.see_discount));
                conditionItem.setVisibility(View.VISIBLE);
                conditionItem.setTextAppearance(mActivity, android.R.style.TextAppearance_Small);
            } else {
                priceItem.setPaintFlags(priceItem.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                conditionItem.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
            }

            View divider = priceView.findViewById(R.id.product_results_price_divider);
            // The divider is hidden for the first offer in a category and shown for the rest.
            if (price.isFirstInCategory) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

        }

        return priceView;
    }

}
