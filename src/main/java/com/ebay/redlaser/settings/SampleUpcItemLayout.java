/*
 * Shows one sample UPC as a row. The constructor inflates sample_upc_item into this LinearLayout
 * and keeps its title, UPC, divider and checkbox views. setSampleUpcItem fills the two texts and
 * keeps the item for getSampleUpcItem. Callers show or remove the divider and checkbox, and
 * setChecked only keeps a true value when the row is enabled and its checkbox is visible.
 */
package com.ebay.redlaser.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.redlaser.R;

public class SampleUpcItemLayout extends LinearLayout {
  private SampleUpcItem mSampleUpcItem;
  private Context mContext;
  private TextView mTitle;
  private TextView mUpc;
  private View mDivider;
  private CheckBox mCheckbox;

  public SampleUpcItemLayout(Context context) {
    super(context);
    mContext = context;
    LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflates into this view, so the ids below are found among its children.
    li.inflate(R.layout.sample_upc_item, this);
    mTitle = (TextView) this.findViewById(R.id.title);
    mUpc = (TextView) this.findViewById(R.id.upc);
    mDivider = this.findViewById(R.id.divider);
    mCheckbox = (CheckBox) this.findViewById(R.id.checkbox);
  }

  public void setSampleUpcItem (SampleUpcItem item) {
    mSampleUpcItem = item;
    mTitle.setText(item.title);
    mUpc.setText(item.upc);
  }

  public SampleUpcItem getSampleUpcItem () {
    return mSampleUpcItem;
  }

  public void setDividerVisibility(boolean isVisible) {
    if(isVisible) {
      mDivider.setVisibility(View.VISIBLE);
    } else {
      // GONE also removes the space the divider takes up.
      mDivider.setVisibility(View.GONE);
    }
  }

  public void setCheckable(boolean isCheckable) {
    if(isCheckable) {
      mCheckbox.setVisibility(View.VISIBLE);
    } else {
      mCheckbox.setVisibility(View.GONE);
    }
  }

  public boolean isChecked() {
    return mCheckbox.isChecked();
  }

  public void setChecked(boolean checked) {
    // Otherwise the box is forced off. For example, after setCheckable(false), setChecked(true)
    // leaves isChecked false.
    if(this.isEnabled() && mCheckbox.getVisibility() == View.VISIBLE) {
      mCheckbox.setChecked(checked);
    }
    else {
      mCheckbox.setChecked(false);
    }
  }

  /**
   * Plain holder whose public fields callers set directly before passing it to setSampleUpcItem.
   */
  static public class SampleUpcItem {
    public String title;
    public String upc;
  }
}
