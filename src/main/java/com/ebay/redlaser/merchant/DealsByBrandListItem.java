/*
 * List row view showing one merchant's name, an optional deals-count label and a logo loaded
 * through a shared ImageWorker. The constructor inflates the row layout into this LinearLayout and
 * caches its child views, so each setter only updates one of them. The merchant id is kept as a
 * plain field for callers to read back and is never displayed.
 */
package com.ebay.redlaser.merchant;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.utils.ImageUtils;

public class DealsByBrandListItem extends LinearLayout {
    private static final String TAG = "DealsByBrandListItem";

    private ImageWorker mImageWorker;
    protected Context mContext;
    protected ImageView mImage;

    protected TextView mMerchantNameText;
    protected TextView mDealsCountText;
    protected String mMerchId;

    public DealsByBrandListItem(Context context, LayoutInflater inflator, ImageWorker imageWorker) {
        super(context);
        mContext = context;
        mImageWorker = imageWorker;

        // Passing this as the root attaches the inflated views as children of the row, which is
        // why findViewById works right after.
        inflator.inflate(R.layout.online_deals_list_item, this);

        mMerchantNameText = (TextView) findViewById(R.id.title);
        mDealsCountText = (TextView) findViewById(R.id.deals_text);
        mImage = (ImageView) findViewById(R.id.merchant_image);
    }

    public void setDealsCountText(String text) {
        Log.d(TAG, "count = " + text);
        mDealsCountText.setText(text);
    }
    
    public void setDealsGleamVisibility(boolean show) {
        if(show) {
            mDealsCountText.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden count label takes no space in the row.
            mDealsCountText.setVisibility(View.GONE);
        }
    }

    public void setMerchId(String merchId) {
        mMerchId = merchId;
    }

    public void setMerchNameText(String merchNameText) {
        mMerchantNameText.setText(merchNameText);
    }

    public String getMerchId() {
        return mMerchId;
    }

    public String getMerchName() {
        return (String)mMerchantNameText.getText();
    }

    public void setImage(String url) {
        // Loading is delegated to ImageUtils with the worker given at construction.
        ImageUtils.setImage(mImageWorker, mContext, url, mImage);
    }
}
