/*
 * Builds and shows a floating callout over a MapView. A vertical panel holds a row, made of an
 * optional icon, a text column and a close button, followed by an optional footer line. The
 * constructor assembles the whole view tree once. The setters then only change text, visibility
 * and listeners on those fixed views, while setItems rebuilds the option list inside the text
 * column. showAt measures the panel and anchors its bottom centre at a map-view pixel, and
 * updatePosition later moves it using that same measured size.
 */
package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornelix.mapsdk.util.WordUtils;

import java.util.List;

/**
 * A popup window for displaying map annotations on top of the MapView. 
 */
class MapPopup {


  /**
   * Fixed pixel size of the icon slot; FIT_CENTER scales any drawable to fit inside it.
   */
  private static final int ICON_HEIGHT = 100;
  private static final int ICON_WIDTH = 100;
  
  private final ImageView iconView;
  private final TextView titleView;
  private final TextView subtitleView;
  private final LinearLayout itemsContainer;
  
  private final PopupWindow popupWindow;
  private final MapView mapView;
  private LinearLayout contentView;
  private final WindowManager windowManager;
  private final ImageView closeButton;
  private final Context context;
  private final TextView footerView;
  /**
   * Drawable resource for checkable items. It is read when setItems builds the item views, so it
   * only applies to items set after it.
   */
  private int checkDrawableRes;
  private OnItemClickListener itemClickListener;

  /**
   * Construct a new instance of a MapPopup.
   * @param mapView
   * @param popupBackground 
   */
  public MapPopup(MapView mapView, Drawable popupBackground, Drawable closeDrawable) {
    this.mapView = mapView;
    popupWindow = new PopupWindow(mapView.getContext());
    // With clipping off, the popup may extend past the screen edge when the anchor is near it.
    popupWindow.setClippingEnabled(false);
    windowManager = (WindowManager) mapView.getContext().getSystemService(Context.WINDOW_SERVICE);
    this.context = mapView.getContext();
    contentView = new LinearLayout(context);
    contentView.setOrientation(LinearLayout.VERTICAL);
    contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    contentView.setBackgroundDrawable(popupBackground); 
    // Right gravity pushes narrower children, such as the footer, to the panel's right edge.
    contentView.setGravity(Gravity.RIGHT);
    
    LinearLayout popupContainer = new LinearLayout(context);
    popupContainer.setOrientation(LinearLayout.HORIZONTAL);
    popupContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    popupContainer.setGravity(Gravity.CENTER_VERTICAL);
    
    iconView = new ImageView(context);
    iconView.setLayoutParams(new LinearLayout.LayoutParams(ICON_WIDTH, ICON_HEIGHT));
    iconView.setFocusable(false);
    iconView.setFocusableInTouchMode(false);
    iconView.setClickable(false);
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Zero width with weight 1 makes the text column take whatever width the icon and close button
    // leave.
    layout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    layout.setPadding(5, 2, 0, 7);

    titleView = createTitleView();
    subtitleView = createTextView();
    footerView = createFooterView();
    footerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
    
    itemsContainer = new LinearLayout(context);
    MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 5, 0, 0);
    itemsContainer.setLayoutParams(params);
    itemsContainer.setOrientation(LinearLayout.VERTICAL);
    
    
    closeButton = new ImageView(context);
    closeButton.setImageDrawable(closeDrawable);
    closeButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.CENTER_VERTICAL));
    closeButton.setFocusable(false);
    closeButton.setFocusableInTouchMode(false);
    closeButton.setClickable(true);
    
    layout.addView(titleView);
    layout.addView(itemsContainer);
    layout.addView(subtitleView);
    
    popupContainer.addView(iconView);
    popupContainer.addView(layout);
    popupContainer.addView(closeButton);
    
    contentView.addView(popupContainer);
    contentView.addView(footerView);
    
    // Goes through setContentView so the field and the window hold the same view.
    setContentView(contentView);
    
    // The popup is touchable but not focusable, so taps reach its views while key focus stays with
    // the window beneath.
    popupWindow.setTouchable(true);
    popupWindow.setFocusable(false);
    
    // Icon and footer start hidden, while the title and subtitle start visible.
    hideIcon();
    hideFooter();
  }
  

  private TextView createTextView() {
    TextView textView = new TextView(context);
    textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
    textView.setTypeface(null, Typeface.BOLD);
    textView.setTextColor(Color.WHITE);
    textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // Width is capped from the display width read when each view is created, not when it is shown.
    textView.setMaxWidth(getMaxPopupWidth());
    textView.setSingleLine();
    return textView;
  }


  private int getMaxPopupWidth() {
    // Multiplies before dividing in integer math, so 1080 gives 810 and 1001 gives 750.
    return windowManager.getDefaultDisplay().getWidth() * 3 / 4;
  }


  private TextView createTitleView() {
    // Starts from the single-line, width-capped base view, so the title keeps those limits and
    // adds an end ellipsis. Typeface and colour are set again after setTextAppearance because the
    // appearance style replaces them.
    TextView titleView = createTextView();
    titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
    titleView.setTypeface(null, Typeface.BOLD);
    titleView.setTextColor(Color.WHITE);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    return titleView;
  }
  
  private TextView createFooterView() {
    TextView footerView = createTextView();
    footerView.setTextAppearance(context, android.R.style.TextAppearance_Small);
    footerView.setTypeface(null, Typeface.NORMAL);
    footerView.setTextColor(Color.WHITE);
    return footerView;
  }


  /**
   * Set the resource containing the drawable for check items in the list.
   * @param checkDrawableResource
   */
  public void setCheckDrawable(int checkDrawableResource) {
    checkDrawableRes = checkDrawableResource;
  }
  
  /**
   * Sets the OnClickListener for the close button.
   * @param listener
   */
  public void setCloseListener(OnClickListener listener) {
    closeButton.setOnClickListener(listener);
  }


  /**
   * Sets the title text displayed at the top of the popup.
   * @param title
   */
  public void setTitle(CharSequence title) {
    // Title text is recased word by word by WordUtils.capitalizeFully before display; a null title
    // is passed on as null.
    titleView.setText(WordUtils.capitalizeFully(title != null ? title.toString() : null));
  }


  void setIcon(Drawable icon) {
    iconView.setImageDrawable(icon);
    iconView.setVisibility(View.VISIBLE);
  }
  
  void hideIcon() {
    iconView.setVisibility(View.GONE);
  }

  public void setSubtitle(CharSequence subtitle) {
    subtitleView.setText(subtitle);
    subtitleView.setVisibility(View.VISIBLE);
  }

  void hideSubtitle() {
    subtitleView.setVisibility(View.GONE);
  }

  
  /**
   * Sets the footer text of the popup window.
   * @param footer
   */
  void setFooter(CharSequence footer) {
    footerView.setText(footer);
    footerView.setVisibility(View.VISIBLE);
  }


  /**
   * Hides the footer text.
   */
  void hideFooter() {
    footerView.setVisibility(View.GONE);
  }


  /**
   * Sets the list of items that will be displayed in the popup.
   * @param items
   */
  public void setItems(List<CalloutOption> items) {
    // Old item views are removed first, so null or an empty list leaves no options.
    this.itemsContainer.removeAllViews();
    
    if (items == null || items.size() <= 0)
      return;
    
    //create the item adapter
    ItemAdapter adapter = new ItemAdapter(context, items);
    for (int i=0; i < adapter.getCount(); i++) {
      //create the item's view
      View view = adapter.getView(i, null, itemsContainer);
      itemsContainer.addView(view);
      
      //set the onclick listener for the item
      final int index = i;
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Forwards the item's index as both position and id, with no AdapterView, and only when
          // a listener is set. The field is read at click time, so a listener set after setItems
          // still receives clicks.
          if (itemClickListener != null)
            itemClickListener.onItemClick(null, v, index, index);
        }
      });
    }
  }


  /**
   * Sets the OnItemClickListener that will be notified when an item in the popup window
   * is clicked.
   * @param listener
   */
  public void setOnItemClickListener(OnItemClickListener listener) {
    itemClickListener = listener;
  }


  /**
   * Shows the popup at the given pixel coordinates in the MapView.
   * @param x
   * @param y
   */
  public void showAt(int x, int y)
  {
    applyWindowSettings();
    
    int[] mapviewOffset = new int[2];
    mapView.getLocationOnScreen(mapviewOffset);
    
    onPrepareShow();
    
    contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // The panel is measured again on each show, since its text and visible parts may have changed
    // since the last one.
    contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    int width = contentView.getMeasuredWidth();
    int height = contentView.getMeasuredHeight();
    
    // Puts the panel's bottom centre on (x, y) within the map view. With the map view at screen
    // (0, 100), x 200, y 300 and a 240×80 panel, the window goes to (80, 320).
    popupWindow.showAtLocation(mapView, Gravity.NO_GRAVITY, 
        mapviewOffset[0] + x - (width / 2), mapviewOffset[1] + y - height);
  }

  
  private void applyWindowSettings() {
    if (contentView == null)
      throw new IllegalStateException("setContentView was not called with a view to display.");
    
    // A transparent window background leaves only the panel's own background visible.
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setContentView(contentView);
  }
  

  public void setContentView(View view)
  {
    // The cast means any view passed here must be a LinearLayout.
    contentView = (LinearLayout)view;
    popupWindow.setContentView(view);
  }


  public void setCloseVisible(boolean close)
  {
    if (close)
      closeButton.setVisibility(View.VISIBLE);
    else
      closeButton.setVisibility(View.GONE);
  }


  private void onPrepareShow()
  {    
  }
  

  public void dismiss() {
    popupWindow.dismiss();
  }


  /**
   * Dismisses the popup with the specified animation.
   * @param animationResource
   */
  public void dismissWithAnimation(int animationResource) {
    // Saves the current style and applies the requested one for this dismissal. It then restores
    // the saved style, so later dismiss calls use the earlier animation.
    int animationStyle = popupWindow.getAnimationStyle();
    popupWindow.setAnimationStyle(animationResource);
    popupWindow.update();
    dismiss();
    popupWindow.setAnimationStyle(animationStyle);
  }


  public boolean isShowing() {
    return popupWindow.isShowing();
  }


  public void updatePosition(int x, int y) {
    int[] mapviewOffset = new int[2];
    mapView.getLocationOnScreen(mapviewOffset);
    
    // Reuses the size measured by the last showAt, so showAt must have run first. Width and height
    // of -1 keep the window's current size.
    int height = contentView.getMeasuredHeight();
    int width = contentView.getMeasuredWidth();
    
    popupWindow.update(mapviewOffset[0] + x - (width / 2) - 0, 
        mapviewOffset[1] + y - height, -1, -1);
  }
  
  
  /**
   * An adapter for the items in the container.
   */
  private class ItemAdapter extends ArrayAdapter<CalloutOption> {
    List<CalloutOption> items = null;
    
    public ItemAdapter(Context context, List<CalloutOption> items) {
      super(context, 0, items);
      this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Builds a CheckBox drawn with the popup's check drawable for checkable options, and a
      // padded TextView otherwise. New views get white small text.
      TextView v = (TextView) convertView;
      CalloutOption item = items.get(position);
      if (v == null) {
        if (item.isCheckable()) {
          CheckBox cb = new CheckBox(getContext());
          cb.setButtonDrawable(checkDrawableRes);
          cb.setClickable(true);
          v = cb;
        } else {
          v = new TextView(getContext());
          v.setPadding(10, 10, 10, 10);
        }
        v.setTextAppearance(context, android.R.style.TextAppearance_Small);
        v.setClickable(false);
        v.setFocusable(false);
        v.setTextColor(Color.WHITE);
        v.setFocusableInTouchMode(false);
      }
      // Labels are recased with WordUtils.capitalizeFully, and checkable options mirror their
      // isChecked state on every call.
      v.setText(WordUtils.capitalizeFully(item.getLabel().toString()));
      if (item.isCheckable())
        ((CheckBox)v).setChecked(item.isChecked());
      return v;
    }
  }
  
  
}
