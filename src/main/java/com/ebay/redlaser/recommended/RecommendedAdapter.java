/*
 * Shows one list row per related-products group: the parent product's image and title, then up to
 * five related items in a horizontally scrolling strip. getView reuses a ViewHolder stored in the
 * row's tag. It also registers this adapter as the strip's listener, together with the row index,
 * and restores the saved offset from mRowPositions. RecommendedHorizontalScrollView reports
 * offsets back through onScrolled, so each row keeps its own scroll position while views are
 * recycled. Tapping the parent image or a related item records a tracking event, then loadProduct
 * opens ProductDetailsActivity with the validated barcode.
 */
package com.ebay.redlaser.recommended;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;
import com.ebay.redlaser.history.cache.ImageWorker;
import com.ebay.redlaser.product.ProductDetailsActivity;
import com.ebay.redlaser.product.ProductRelatedParser;
import com.ebay.redlaser.search.UpcUtility;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;
import com.ebay.redlaser.utils.EllipsizingTextView;
import com.ebay.redlaser.utils.ImageUtils;

import java.util.ArrayList;

public class RecommendedAdapter extends ArrayAdapter<ProductRelatedParser.RelatedProducts> implements HorizontalScrollListener {

  private LayoutInflater          mInflater;
  /**
   * Read by getCount and getView; setData replaces it.
   */
  private ArrayList<ProductRelatedParser.RelatedProducts> mResults;
  /**
   * Saved horizontal scroll offset in pixels, indexed by row. onScrolled writes it and getView
   * applies it; an unset slot stays 0, which means scrolled to the left edge.
   */
  private int mRowPositions[];
  private ImageWorker             mImageWorker;
  private Context mContext;

  /**
   * Child views of one inflated row, kept in the row's tag so a recycled row skips the
   * findViewById lookups; the three arrays index the strip's five slots 0 to 4.
   */
  static class ViewHolder {
    private RecommendedHorizontalScrollView scrollView;
    private ImageView historyImage;
    private EllipsizingTextView historyTitle;
    private LinearLayout itemViews[] = new LinearLayout[5];
    private TextView titles[] = new TextView[5];
    private ImageView images[] = new ImageView[5];
  }

  public RecommendedAdapter(Context context, int textViewResourceId, ArrayList<ProductRelatedParser.RelatedProducts> results, ImageWorker cachedImageWorker) {
    super(context, textViewResourceId, results);
    mInflater = LayoutInflater.from(context);
    mImageWorker = cachedImageWorker;
    mResults = results;
    mContext = context;
    // One offset per row from the start, so every position getView can be asked for already has a
    // slot.
    mRowPositions = new int[results.size()];
  }

  /**
   * When the new list is longer, the offsets array grows and old offsets are copied by index, so
   * existing rows keep their scroll. For example, 3 saved offsets and 5 new results give a 5-slot
   * array whose last two are 0. A shorter list keeps the larger array; only indices below getCount
   * are read.
   */
  public void setData(ArrayList<ProductRelatedParser.RelatedProducts> data) {
    mResults = data;
    if (mRowPositions.length < mResults.size()) {
      int[] newRowPositions = new int[mResults.size()];
      for (int i = 0; i < mRowPositions.length; i++) {
        newRowPositions[i] = mRowPositions[i];
      }
      mRowPositions = newRowPositions;
    }
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public int getCount() {
    return mResults.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A view is reused only if it carries a holder; otherwise a fresh row is inflated and all its
    // views are looked up once.
    if (convertView != null && convertView.getTag() != null) {
      holder = (ViewHolder) convertView.getTag();
    } else {
      convertView = mInflater.inflate(R.layout.recommended_item_view, null);

      holder = new ViewHolder();
      holder.scrollView = (RecommendedHorizontalScrollView) convertView.findViewById(R.id.horizontal_scroll_view);
      holder.historyImage = (ImageView) convertView.findViewById(R.id.history_image);
      holder.historyTitle = (EllipsizingTextView) convertView.findViewById(R.id.history_title);
      holder.images[0] = (ImageView) convertView.findViewById(R.id.image1);
      holder.images[1] = (ImageView) convertView.findViewById(R.id.image2);
      holder.images[2] = (ImageView) convertView.findViewById(R.id.image3);
      holder.images[3] = (ImageView) convertView.findViewById(R.id.image4);
      holder.images[4] = (ImageView) convertView.findViewById(R.id.image5);

      holder.titles[0] = (TextView) convertView.findViewById(R.id.text1);
      holder.titles[1] = (TextView) convertView.findViewById(R.id.text2);
      holder.titles[2] = (TextView) convertView.findViewById(R.id.text3);
      holder.titles[3] = (TextView) convertView.findViewById(R.id.text4);
      holder.titles[4] = (TextView) convertView.findViewById(R.id.text5);

      holder.itemViews[0] = (LinearLayout) convertView.findViewById(R.id.view1);
      holder.itemViews[1] = (LinearLayout) convertView.findViewById(R.id.view2);
      holder.itemViews[2] = (LinearLayout) convertView.findViewById(R.id.view3);
      holder.itemViews[3] = (LinearLayout) convertView.findViewById(R.id.view4);
      holder.itemViews[4] = (LinearLayout) convertView.findViewById(R.id.view5);

      convertView.setTag(holder);
    }

    // Listener and row index are set again on every bind because a recycled scroll view may have
    // served another row; otherwise its offsets would be saved under the old row's index.
    holder.scrollView.setListener(this);
    holder.scrollView.setPosition(position);
    // Puts the strip back where the user left this row, or at 0 if it was never scrolled.
    holder.scrollView.scrollTo(mRowPositions[position], 0);

    final ProductRelatedParser.RelatedProducts products = mResults.get(position);

    // Copied into finals so the click listeners below capture this row's index and barcode rather
    // than later values.
    final int listPosition = position;
    ArrayList<ProductRelatedParser.RelatedProductInfo> relatedProducts = products.getRelatedProducts();

    holder.historyTitle.setVisibility(View.VISIBLE);
    holder.historyTitle.setText(products.getParentTitle());

    holder.historyImage.setVisibility(View.VISIBLE);
    setImage(products.getParentImgurl(), holder.historyImage);
    String ean = products.getParentEan();
    // Both the parent tap and every related-item tap pass this value on, the latter as p.UPC.
    final String barcode = UpcUtility.validateCode(ean);

    holder.historyImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackingUtils trackingUtils = new TrackingUtils(mContext);
        TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();
        event.eventType = "ANDR.TAP_DHP_HST_PRD";
        event.addEventData("barcode", barcode);
        event.addEventData("position", String.valueOf(listPosition));
        TrackingService.trackEvent(event);

        loadProduct(barcode);
      }
    });

    // At most five slots are filled, even if the group has more related products; each slot's
    // listener logs its slot index as position and the row index as p_position.
    for (int i = 0; i < relatedProducts.size() && i < 5; i++) {
      holder.images[i].setVisibility(View.VISIBLE);
      holder.titles[i].setVisibility(View.VISIBLE);
      setImage(relatedProducts.get(i).getImageUrl(), holder.images[i]);
      holder.titles[i].setText(relatedProducts.get(i).getTitle());
      ean = relatedProducts.get(i).getEan();
      final int recommended_position = i;
      final String validatedEan = UpcUtility.validateCode(ean);
      holder.itemViews[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          TrackingUtils trackingUtils = new TrackingUtils(mContext);
          TrackingUtils.TrackingEvent event = trackingUtils.new TrackingEvent();
          event.eventType = "ANDR.TAP_SGG_PRD";
          event.addEventData("barcode", validatedEan);
          event.addEventData("p.UPC", barcode);
          event.addEventData("position", String.valueOf(recommended_position));
          event.addEventData("p_position", String.valueOf(listPosition));
          TrackingService.trackEvent(event);

          loadProduct(validatedEan);
        }
      });
    }
    // A recycled row may still show the previous row's items in the slots this row leaves empty.
    for (int i = relatedProducts.size(); i < 5; i++) {
      // Hides slots from the list size up to 4, e.g. 2 related products hide slots 2 to 4; with
      // five or more nothing is hidden.
      holder.images[i].setVisibility(View.INVISIBLE);
      holder.titles[i].setVisibility(View.INVISIBLE);
      holder.itemViews[i].setOnClickListener(null);
    }

    return convertView;
  }

  /**
   * Loads the image through the shared ImageWorker, for both the parent image and the related
   * images.
   */
  public void setImage(String imageUrl, ImageView imageView) {
    ImageUtils.setImage(mImageWorker, mContext, imageUrl, imageView);
  }

  /**
   * Opens an existing product with the "new" and "do_update_date" flags false; manual entry in
   * ManualEntryActivity passes do_update_date true instead.
   */
  private void loadProduct(String barcode) {
    Intent intent = new Intent(mContext, ProductDetailsActivity.class);

    intent.putExtra("barcode", barcode);
    intent.putExtra("barcode_type", 1);
    intent.putExtra("new", false);
    intent.putExtra("do_update_date", false);

    mContext.startActivity(intent);
  }

  /**
   * Called by RecommendedHorizontalScrollView with its row index and new left offset; the value is
   * kept for getView to restore.
   */
  @Override
  public void onScrolled(int row, int position) {
    mRowPositions[row] = position;
  }

}
