/*
 * A list row for a history item that shows its title, subtitle and image, plus a checkbox for
 * action mode and a dimmed look. The main constructor inflates the row layout into this view and
 * keeps its child views, which every setter then uses. setHistoryItem binds the data and must run
 * before setContextHeaderView, which reads the item's barcode type. setChecked keeps a check only
 * while the checkbox is visible, so setCheckable has to come first.
 */
package com.ebay.redlaser.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.utils.ImageUtils;

/**
 * Represents an item in detail view.
 */
public class HistoryItemLayout extends LinearLayout {

    protected TextView mTitleTextView;
    protected TextView mDescriptionTextView;
    protected ImageView mItemImageView;

    protected HistoryItem mHistoryItem;
    protected ImageWorker mImageWorker;
    protected View mDivider;

    private CheckBox mCheckbox;

    protected Context mContext;
    protected LinearLayout mItemLayout;
    
    /**
     * Inflates the row layout into this view and caches its children; the image worker is passed
     * to ImageUtils on each bind.
     */
    public HistoryItemLayout(Context context, LayoutInflater inflater, ImageWorker imageWorker) {
        super(context);
        mContext = context;
        inflater.inflate(R.layout.detailed_item_list_item, this);

        mItemLayout = (LinearLayout) findViewById(R.id.item_layout);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mItemImageView = (ImageView) findViewById(R.id.image);
        mDescriptionTextView = (TextView) findViewById(R.id.description);
        mCheckbox = (CheckBox) findViewById(R.id.checkbox);
        mDivider = findViewById(R.id.divider);
        mImageWorker = imageWorker;
    }

    /**
     * Keeps only the context; it neither inflates the layout nor looks up the child views.
     */
    public HistoryItemLayout(Context context, AttributeSet attrs) {
        super(context);
        mContext = context;
    }

    public void setDividerVisibility(int visibility) {
        mDivider.setVisibility(visibility);
    }

    /**
     * GONE rather than INVISIBLE, so the checkbox takes no space outside action mode.
     */
    public void setCheckable(boolean inActionMode) {
        if (inActionMode) {
            mCheckbox.setVisibility(View.VISIBLE);
        } else {
            mCheckbox.setVisibility(View.GONE);
        }
    }
    
    public void setContextHeaderView() {
        // Barcode type 16 hides the description and any other type shows it; this reads the item
        // set by setHistoryItem.
        if (mHistoryItem.getBarcodeType() == 16) {
            mDescriptionTextView.setVisibility(View.GONE);
        } else {
            mDescriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isChecked() {
        return mCheckbox.isChecked();
    }

    public void setChecked(boolean checked) {
        // A check is kept only when the row is enabled and the checkbox is visible; otherwise it
        // is cleared, so setChecked(true) outside action mode leaves it unchecked.
        if (this.isEnabled() && mCheckbox.getVisibility() == View.VISIBLE) {
            mCheckbox.setChecked(checked);
        } else {
            mCheckbox.setChecked(false);
        }
    }
    
    public void setBackgroundColor(boolean _on) {
        if(_on)
            this.setTransparent(true);
        else
            this.setTransparent(false);
    }

    /**
     * true holds the item layout at 0.2 alpha and false at full opacity.
     */
    private void setTransparent(boolean on) {
        AlphaAnimation alphaAnimation;
        if(on)
            alphaAnimation = new AlphaAnimation(0.2F, 0.2F);
        else
            alphaAnimation = new AlphaAnimation(1, 1);

        // Zero duration plus fillAfter holds the alpha fixed after the animation ends instead of
        // animating a change.
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        mItemLayout.setAnimation(alphaAnimation);
    }

    public HistoryItem getHistoryItem() {
        return mHistoryItem;
    }

    public void setHistoryItem(HistoryItem historyItem) {
        mHistoryItem = historyItem;
        mTitleTextView.setText(mHistoryItem.getTitle());

        // Hide description when the subtitle is "0"
        if (mHistoryItem.getSubtitle() != null 
            && mHistoryItem.getSubtitle().equals("0")) {
            mDescriptionTextView.setVisibility(View.GONE);
        } else {
            mDescriptionTextView.setVisibility(View.VISIBLE);
            mDescriptionTextView.setText(mHistoryItem.getSubtitle());
        }

        // ImageUtils loads the item's image URL into the row's image view using the shared image
        // worker.
        ImageUtils.setImage(mImageWorker, mContext, mHistoryItem.getImgUrl(), mItemImageView);
    }
}
