/*
 * Fills in the info tab of a product details screen from the offers data kept on the application
 * object. A local broadcast says the offers have loaded, and the receiver then pushes the
 * description, GoodGuide, Fooducate, book details, nutrition and FoodEssentials data into their
 * tiles, hiding each tile whose data is absent. Each visible tile gets a click listener that
 * inflates a fresh popup layout, fills it from the same data object, shows it as a full-screen
 * dialog and records a tracking event tagged with the tile kind. Private helpers map grades,
 * scores and slider positions to colors, drawables, view ids and dp margins.
 */
package com.ebay.redlaser.product;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.RedLaserApplication;
import com.ebay.redlaser.product.FoodEssentials.Allergen;
import com.ebay.redlaser.product.Fooducate.CaloriesPerServing;
import com.ebay.redlaser.product.Fooducate.Grade;
import com.ebay.redlaser.product.Fooducate.ThingToKnow;
import com.ebay.redlaser.product.GoodGuide.BehindTheRating;
import com.ebay.redlaser.product.GoodGuide.IngredientConcern;
import com.ebay.redlaser.product.GoodGuide.Rating;
import com.ebay.redlaser.product.Nutrition.Fact;
import com.ebay.redlaser.product.NutritionFactsDisplay.FactKey;
import com.ebay.redlaser.product.NutritionFactsDisplay.SingleFactDisplay;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

/**
 * Relies on ProductDetailsBaseFragment for mBarcode and for the options menu that
 * onCreateOptionsMenu prunes; all other content arrives through the receiver below.
 */
public class ProductDetailsInfoFragment extends ProductDetailsBaseFragment {
	
    /**
     * The only path by which offer data reaches the tiles. It is registered in onActivityCreated
     * and removed in onDestroy, and it reads everything from RedLaserApplication.getOffers()
     * rather than from intent extras, so the intent itself acts only as a signal.
     */
    private BroadcastReceiver mOffersMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast can arrive after the fragment has detached or before its view exists,
			// and every update method below needs both, so either being null skips the whole
			// refresh.
			if (getActivity() != null && getView() != null) {
				RedLaserApplication app = (RedLaserApplication) getActivity().getApplication();
				if (app.getOffers() != null) {
					// this message means the product details are finished loading
					updateDescription(app.getOffers().description, getView());
					// updateDescription must run before updateDetailsUI: it hides the plain
					// description tile, and updateDetailsUI shows it again only when there are no
					// book details. Swapping the two calls would leave that tile hidden in the
					// case where it should appear.
					updateGoodGuideUI(app.getOffers().mGoodGuide, app.getOffers().title, getView());
					updateFooducateUI(app.getOffers().mFooducate, app.getOffers().title, getView());
					updateDetailsUI(app.getOffers().mDetails, app.getOffers().title, app.getOffers().description, getView());
					// Nutrition takes the Fooducate data first and DailyBurn only as a fallback;
					// updateNutritionUI makes that choice.
					updateNutritionUI(app.getOffers().mFooducate, app.getOffers().mDailyBurn, getView());
					updateFoodEssentialsUI(app.getOffers().mFoodEssentials, getView());
				}
			}
		}
	};

    /**
     * Undoes the registration made in onActivityCreated.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Without this the receiver would stay registered with the local broadcast manager after
    	// the fragment is gone.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOffersMessageReceiver);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Only inflates the layout; the views are filled in onActivityCreated and by the receiver,
    	// because the data arrives asynchronously.
    	View v =  inflater.inflate(R.layout.product_details_info, container, false);
        return v;
    }     
    
    /**
     * Wires the data flow once the activity exists, because getActivity() is needed for the
     * broadcast manager and getView() for the UPC field.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    	// Registration has to come before the listener-registered broadcast below. If the loader
    	// answered before the receiver existed, its reply would be missed and the tiles would stay
    	// empty until another offers broadcast came. The action string must match the one the
    	// loader sends.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOffersMessageReceiver,
				new IntentFilter("custom-event-name-prod-offers"));
    	
    	// The purpose of this message is to notify the loader that the message listener has been registered.
    	// At that time if the offers data is available, loader can send an update right away to me (instead of my waiting)
    	Intent intent = new Intent("custom-event-name-listener-registered");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		
		// set the values for the static fields
		final TextView upcTextView = (TextView) getView().findViewById(R.id.product_upc);
		// The UPC is the one field set directly from fragment state rather than from the broadcast
		// data, so it shows even before offers load.
		upcTextView.setText(mBarcode);

		// enable the long press on the detail tiles
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later no context menu is registered, so the long-press copy in
			// onCreateContextMenu only runs on older releases.
			registerForContextMenu(upcTextView);
		} 
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    // Adds one Copy item keyed by the pressed view's id. The text goes to the clipboard here,
	    // while the menu is being built, so the copy happens on the long press itself rather than
	    // when the item is chosen. The cast to TextView relies on the UPC field being the only
	    // registered view.
	    menu.add(0, v.getId(), 0, "Copy");
	    TextView textView = (TextView) v;
	    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	    clipboard.setText(textView.getText());
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The super call populates the shared menu first so that the two removals below have items
    	// to act on.
    	super.onCreateOptionsMenu(menu, inflater);
		// remove the create qr code menu item for this page
		menu.removeItem(R.id.menu_create_qr);
		// remove the rate app menu item for this page
		menu.removeItem(R.id.menu_rate);
    }
    
    /**
     * Sets the short description and a tap handler that opens it full screen, but leaves the
     * description tile hidden; only updateDetailsUI can make it visible. With a null description
     * the method just hides the tile and attaches no listener.
     */
    public void updateDescription(String description, View v) {
    	LinearLayout prodDetailsDescLinearLayout = (LinearLayout) v.findViewById(R.id.prodDetailsDescLinearLayout);
		prodDetailsDescLinearLayout.setVisibility(View.GONE);
		if (description != null) {
	    	TextView descTextView = (TextView) v.findViewById(R.id.product_description);
	    	descTextView.setText(description);

		    // The listener captures the description parameter, which is effectively final because
		    // it is never reassigned. A new popup is inflated on every tap.
		    OnClickListener descClick = new OnClickListener() {
			    public void onClick(View v) {

					LayoutInflater inflater = getActivity().getLayoutInflater();
					View descPopupLayout;
					// Inflated with a null parent because the layout becomes a dialog's content
					// view, not a child of this fragment's view tree.
					descPopupLayout = inflater.inflate(R.layout.product_details_info_desc_popup,
					                               null);
					
					TextView infoDescTextView = (TextView) descPopupLayout.findViewById(R.id.infoDescTextView);
					infoDescTextView.setText(description);
					
					// Create a new Dialog
		            final Dialog descDialog = new Dialog(getActivity());
		
		            //hide title for dialog
		            descDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		            //set our custom layout as content view
		            descDialog.setContentView(descPopupLayout);
		            // The dialog is sized to fill the screen only after setContentView. The
		            // no-title feature is requested before the content is set, which the platform
		            // requires of window features.
		            descDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		            
		    		// make the pop up dismiss when the user taps outside of it
		    		descDialog.setCanceledOnTouchOutside(true);
		    		
		            //display the dialog
		            descDialog.show();
		            
		            // The close button belongs to the popup layout, so looking it up after show()
		            // works. isShowing() keeps a second tap from dismissing a dialog that is
		            // already gone.
		            ImageView closeBtn = (ImageView) descPopupLayout.findViewById(R.id.closeDescPopupBtn);
					closeBtn.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									if (descDialog.isShowing()) {
										descDialog.dismiss();
									}
								}
							});
					
			    	// Every tap records one event of this type; the type value names the tile,
			    	// here the plain description.
			    	TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
					trackingEvent.eventType = "ANDR.TAPPED_DETAILS";
			        trackingEvent.addEventData("type", "dsc");
					TrackingService.trackEvent(trackingEvent);	
			    }
		    };
		    prodDetailsDescLinearLayout.setOnClickListener(descClick);
		}
	}

    /**
     * Shows the GoodGuide tile, or hides it when there is no GoodGuide data. The overall score
     * sits on a banded background drawable, and the health, environment and society scores use
     * banded text colors. Tapping the tile opens a popup with the same scores plus
     * behind-the-rating rows, sentiment counts and ingredient concerns.
     */
    public void updateGoodGuideUI(final GoodGuide goodGuide, final String title, View v) {
    	View goodGuideLinearLayout = v.findViewById(R.id.goodGuideLinearLayout);
		if (goodGuide == null) {
			goodGuideLinearLayout.setVisibility(View.GONE);
		} else {
			// A rating missing from the list stays at 0, so it displays as "0.0" and falls in the
			// lowest color band. If a name appears more than once, the last match wins.
			double overallRating = 0;
			double healthRating = 0;
			double envRating = 0;
			double societyRating = 0;
			
			for (Rating rating: goodGuide.getRatings()) {
				// The four checks are separate ifs, so each rating is compared with all four
				// names; names outside these four are ignored.
				if (rating.getName().equals("overall"))
					overallRating = rating.getRating();
				if (rating.getName().equals("health"))
					healthRating = rating.getRating();
				if (rating.getName().equals("environment"))
					envRating = rating.getRating();
				if (rating.getName().equals("society"))
					societyRating = rating.getRating();
			}
			
			TextView goodGuideOverallRating = (TextView) v.findViewById(R.id.overallGoodGuideRating);
			goodGuideOverallRating.setText(String.valueOf(overallRating));
			// Only the overall score uses a background drawable; the other three change just their
			// text color.
			goodGuideOverallRating.setBackgroundResource(getGoodGuideGradientColor(overallRating));
			
			TextView goodGuideHealthRating = (TextView) v.findViewById(R.id.goodGuideHealthRating);
			goodGuideHealthRating.setText(String.valueOf(healthRating));
			goodGuideHealthRating.setTextColor(getGoodGuideColor(healthRating));
			
			TextView goodGuideEnvRating = (TextView) v.findViewById(R.id.goodGuideEnvRating);
			goodGuideEnvRating.setText(String.valueOf(envRating));
			goodGuideEnvRating.setTextColor(getGoodGuideColor(envRating));
			
			TextView goodGuideSocietyRating = (TextView) v.findViewById(R.id.goodGuideSocietyRating);
			goodGuideSocietyRating.setText(String.valueOf(societyRating));
			goodGuideSocietyRating.setTextColor(getGoodGuideColor(societyRating));
			
		    // The listener closes over goodGuide and title, which is why both parameters are
		    // final. The popup is rebuilt from them on each tap, so rows added below do not carry
		    // over to the next tap.
		    OnClickListener descClick = new OnClickListener() {
			    public void onClick(View v) {

					LayoutInflater inflater = getActivity().getLayoutInflater();
                    View popupLayout;
                    popupLayout = inflater.inflate(R.layout.product_details_info_gg_popup, null);
					
					TextView titleTextView = (TextView) popupLayout.findViewById(R.id.ggTitleTextView);
					titleTextView.setText(title);
					
					LinearLayout btrLinearLayout = (LinearLayout) popupLayout.findViewById(R.id.btrLinearLayout);
					
					// The scores are gathered again inside the listener, and the same pass over
					// the ratings also builds the behind-the-rating section.
					double overallRating = 0;
					double healthRating = 0;
					double envRating = 0;
					double societyRating = 0;
					
			    	for (final Rating rating: goodGuide.getRatings()) {
			    		if (rating.getName().equals("overall"))
			    			overallRating = rating.getRating();
			    		if (rating.getName().equals("health"))
			    			healthRating = rating.getRating();
			    		if (rating.getName().equals("environment"))
			    			envRating = rating.getRating();
			    		if (rating.getName().equals("society"))
			    			societyRating = rating.getRating();
			    		
			    		// A rating without behind-the-rating entries gets no header, so only
			    		// ratings that have detail rows produce a section.
			    		if (rating.getBehindTheRatings().size() > 0) {
			    			TextView btrHeader = new TextView(getActivity());
			    			// The section header is built in code from the rating name in upper
			    			// case, with an 18sp text size and a small padding, rather than
			    			// inflated from a layout.
			    			btrHeader.setText(rating.getName().toUpperCase());
			    			btrHeader.setTextSize(18);
			    			btrHeader.setPadding(0, 5, 5, 0);
			    			btrLinearLayout.addView(btrHeader);
			    			
			    			// One inflated row per entry, each showing its heading, its score
			    			// colored on the same five-band scale as the summary scores, and its
			    			// description.
			    			for(final BehindTheRating btr: rating.getBehindTheRatings()) {
				    			View btrLayout = LayoutInflater.from(getActivity()).inflate(R.layout.product_details_gg_btr, null);
				    			TextView ggBTRHeadingTextView = (TextView) btrLayout.findViewById(R.id.ggBTRHeadingTextView);
				    			ggBTRHeadingTextView.setText(btr.getHeading());
				    			TextView ggBTRRatingTextView = (TextView) btrLayout.findViewById(R.id.ggBTRRatingTextView);
				    			ggBTRRatingTextView.setText(String.valueOf(btr.getRating()));
				    			ggBTRRatingTextView.setTextColor(getGoodGuideColor(btr.getRating()));
				    			TextView ggBTRDescTextView = (TextView) btrLayout.findViewById(R.id.ggBTRDescTextView);
				    			ggBTRDescTextView.setText(btr.getDescription());
				    			btrLinearLayout.addView(btrLayout);
			    			}
			    		}
			    	}
					
					TextView goodGuideOverallRating = (TextView) popupLayout.findViewById(R.id.overallGoodGuideRating);
					goodGuideOverallRating.setText(String.valueOf(overallRating));
					goodGuideOverallRating.setBackgroundResource(getGoodGuideGradientColor(overallRating));
					// This padding is applied only to the popup's copy of the overall score; the
					// tile's copy keeps whatever its layout gives it.
					goodGuideOverallRating.setPadding(15, 15, 15, 15);  
					
					TextView goodGuideHealthRating = (TextView) popupLayout.findViewById(R.id.goodGuideHealthRating);
					goodGuideHealthRating.setText(String.valueOf(healthRating));
					goodGuideHealthRating.setTextColor(getGoodGuideColor(healthRating));
					
					TextView goodGuideEnvRating = (TextView) popupLayout.findViewById(R.id.goodGuideEnvRating);
					goodGuideEnvRating.setText(String.valueOf(envRating));
					goodGuideEnvRating.setTextColor(getGoodGuideColor(envRating));
					
					TextView goodGuideSocietyRating = (TextView) popupLayout.findViewById(R.id.goodGuideSocietyRating);
					goodGuideSocietyRating.setText(String.valueOf(societyRating));
					goodGuideSocietyRating.setTextColor(getGoodGuideColor(societyRating));
					
					TextView goodGuideThumbsUpCount = (TextView) popupLayout.findViewById(R.id.thumbsUpCount);
					// getSentiment() is used without a null check, so the GoodGuide object must
					// carry sentiment data whenever the popup is opened.
					goodGuideThumbsUpCount.setText(String.valueOf(goodGuide.getSentiment().getRecommend()));

					TextView goodGuideThumbsDownCount = (TextView) popupLayout.findViewById(R.id.thumbsDownCount);
					goodGuideThumbsDownCount.setText(String.valueOf(goodGuide.getSentiment().getAvoid()));
					
					LinearLayout ingredientsLinearLayout = (LinearLayout) popupLayout.findViewById(R.id.ingredientsLinearLayout);
					
			    	// One row per ingredient concern, in list order; an empty list leaves the
			    	// section with no rows.
			    	for (final IngredientConcern ingredientConcern: goodGuide.getIngredientConcerns()) {
		    			View ingredientLayout = LayoutInflater.from(getActivity()).inflate(R.layout.product_details_gg_ingredient, null);
		    			TextView ggIngredientTextView = (TextView) ingredientLayout.findViewById(R.id.ggIngredientTextView);
		    			ggIngredientTextView.setText(ingredientConcern.getName());
		    			// An id of 0 means no concern text matched. The icon is then made
		    			// INVISIBLE rather than GONE, so it still takes up its space in the row.
		    			int imageRes = getGoodGuideIngredientIcon(ingredientConcern);
		    			if (imageRes == 0) {
		    				ImageView ggBTRIimageView = (ImageView) ingredientLayout.findViewById(R.id.ggIngredientIimageView);
		    				ggBTRIimageView.setVisibility(View.INVISIBLE);
		    			} else {
			    			ImageView ggBTRIimageView = (ImageView) ingredientLayout.findViewById(R.id.ggIngredientIimageView);
			    			ggBTRIimageView.setImageResource(imageRes);
		    			}
		    			ingredientsLinearLayout.addView(ingredientLayout);
			    	}
			    	
					// Opens the companion app's store listing through a market URI.
					LinearLayout ggGetApp = (LinearLayout) popupLayout.findViewById(R.id.ggGetApp);
					ggGetApp.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=com.goodguide.android.app"));
									startActivity(intent);
								}
							});
					
					// Create a new Dialog
		            final Dialog dialog = new Dialog(getActivity());
		
		            //hide title bar
		            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		            //set our custom layout as content view
		            dialog.setContentView(popupLayout);
		            // Same dialog setup as the description popup: no title bar, full-screen size
		            // set after the content view, and dismissal on an outside touch.
		            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		            
		    		// make the pop up dismiss when the user taps outside of it
		    		dialog.setCanceledOnTouchOutside(true);

		            //display the dialog
		            dialog.show();

		            ImageView closeBtn = (ImageView) popupLayout.findViewById(R.id.closeGgPopupBtn);
					closeBtn.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								}
							});
					
			    	// Tagged "gg" so taps on this tile can be told apart from taps on the others.
			    	TrackingUtils.TrackingEvent trackingEvent = Objects.requireNonNull(new TrackingUtils(getActivity())).new TrackingEvent();
					trackingEvent.eventType = "ANDR.TAPPED_DETAILS";
			        trackingEvent.addEventData("type", "gg");
					TrackingService.trackEvent(trackingEvent);	
			    }
		    };
		    goodGuideLinearLayout.setOnClickListener(descClick);
		   
			// The tile is made visible only after its listener is attached, so it cannot appear
			// without its tap handler.
			goodGuideLinearLayout.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Maps a score to one of five resolved color values, suitable for setTextColor, using strict
     * greater-than bounds. For example 8.5 gives gg5, exactly 8 gives gg4, and anything at or
     * below 2, including the 0 default for a missing rating, gives gg1.
     */
    private int getGoodGuideColor(double rating) {
    	int color;
    	
		if (rating > 8)
			color = getResources().getColor(R.color.gg5);
		else if (rating > 6)
			color = getResources().getColor(R.color.gg4);
		else if (rating > 4)
			color = getResources().getColor(R.color.gg3);
		else if (rating > 2)
			color = getResources().getColor(R.color.gg2);
		else
			color = getResources().getColor(R.color.gg1);
		return color;
    }
    
    /**
     * Same five bands as getGoodGuideColor, but it returns a drawable resource id for
     * setBackgroundResource; despite the variable name, the result is not a color value.
     */
    private int getGoodGuideGradientColor(double rating) {
    	int color;
    	
		if (rating > 8)
			color = R.drawable.good_guide_overall_rating_bg5;
 		else if (rating > 6)
			color = R.drawable.good_guide_overall_rating_bg4;
		else if (rating > 4)
			color = R.drawable.good_guide_overall_rating_bg3;
		else if (rating > 2)
			color = R.drawable.good_guide_overall_rating_bg2;
		else
			color = R.drawable.good_guide_overall_rating_bg1;
		
		return color;
    }
    
    /**
     * Returns 0 when there are no concerns or the first concern matches none of the listed
     * strings.
     */
    private int getGoodGuideIngredientIcon(IngredientConcern ingredientConcern) {
    	// Starts at 0, which is also the result when the concerns list is empty.
    	int id = 0;
    	if (ingredientConcern.getConcerns().size() != 0) {
	    	// Only the first concern is examined, so later entries never change the icon. Matching
	    	// is exact and case-sensitive.
	    	String concern = ingredientConcern.getConcerns().get(0);
			if (concern.equals("High Health Concern"))
				id = R.drawable.goodguide_dot_terrible;
			else if (concern.equals("Medium Health Concern"))
				id = R.drawable.goodguide_dot_poor;
			else if (concern.equals("Low Health Concern"))
				id = R.drawable.goodguide_dot_fair;
			else if (concern.equals("Controversial Ingredient"))
				id = R.drawable.goodguide_dot_question;
			else if (concern.equals("Below Threshold"))
				id = R.drawable.goodguide_dot_check;
    	}
		return id;
    }

    /**
     * Shows the Fooducate tile, or hides it when there is no Fooducate data. The tile shows the
     * grade icon, a pointer over the grade bar, N/A images for grades outside the product
     * category's range, and calories per serving. Tapping it opens a larger popup that adds
     * comments, a calorie slider and the things-to-know list.
     */
    public void updateFooducateUI(final Fooducate fooducate, final String title, View v) {
    	View fooducateLinearLayout = v.findViewById(R.id.fooducateLinearLayout);
		if (fooducate == null) {
			fooducateLinearLayout.setVisibility(View.GONE);
		} else {
			Grade grade = fooducate.getGrade();
			ImageView fooducateGradeImageView = (ImageView) v.findViewById(R.id.fooducateGradeImageView);
			// A grade string that getFooducateGradeIcon does not recognize gets the generic N/A
			// icon.
			fooducateGradeImageView.setImageResource(getFooducateGradeIcon(grade.getValue()));
			
			ImageView fooducateBarPointerView = (ImageView) v.findViewById(R.id.fooducateBarPointerImageView);
			// Fresh layout params are built on each call, so a later update replaces the pointer's
			// margin instead of adding to an earlier one.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT
			);
			
			// Convert the dps to pixels
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			// Converts dp to px, adding 0.5 before the int cast, which rounds positive values.
			// Grade C is 9 dp, and at density 1.5 that gives 13.5 + 0.5 = 14 px. Only the right
			// margin is set, so the sign decides which way the pointer moves from its default
			// spot.
			int marginPixel = (int) (getFooducateBarMargin(grade.getValue()) * scale + 0.5f);
			lp.setMargins(0, 0, marginPixel, 0);
			fooducateBarPointerView.setLayoutParams(lp); 

			
			// update the grading bar
			for (int i=0; i<10; i++) {
				// check if that grade should be displayed with a N/A image
				if (i < grade.getCategoryMinInt() || i > grade.getCategoryMaxInt()) {
					// Runs only for indices outside the category's min..max range. getGradeString
					// turns the index into a grade string, and that string then picks which bar
					// image gets the N/A drawable.
					String g = grade.getGradeString(i);
					int imageResourceId = getFooducateBarImageId(g);
					ImageView barImage = (ImageView) v.findViewById(imageResourceId);
					barImage.setImageResource(R.drawable.fooducate_bar_na);
				}
			}	
			
			CaloriesPerServing caloriesPerServing = fooducate.getCaloriesPerServing();
			TextView calPerServingTextView = (TextView) v.findViewById(R.id.calPerServingTextView);
			// The tile shows only the calorie value; the comment and the category figures appear
			// in the popup.
			calPerServingTextView.setText(String.valueOf(caloriesPerServing.getValue()));
			
		    OnClickListener fooducateClick = new OnClickListener() {
		    public void onClick(View v) {

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View popupLayout;
				popupLayout = inflater.inflate(R.layout.product_details_info_fc_popup,
				                               null);
				
				TextView titleTextView = (TextView) popupLayout.findViewById(R.id.popupTitleTextView);
				titleTextView.setText(title);
				
				Grade grade = fooducate.getGrade();
				ImageView fooducateGradeImageView = (ImageView) popupLayout.findViewById(R.id.fooducateGradeImageView);
				fooducateGradeImageView.setImageResource(getFooducateGradeIcon(grade.getValue()));
				
				// The grade comment is shown only in the popup.
				TextView fooducateGradeComment = (TextView) popupLayout.findViewById(R.id.fooducateGradeComment);
				fooducateGradeComment.setText(grade.getComment());
				
				ImageView fooducateBarPointerView = (ImageView) popupLayout.findViewById(R.id.fooducateBarPointerImageView);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
				);
				// Convert the dps to pixels
				final float scale = getActivity().getResources().getDisplayMetrics().density;
				
				TextView fooducateBarDesc = (TextView) popupLayout.findViewById(R.id.fooducateBarDesc);
				String fooducateBarDefaultDesc = getResources().getString(R.string.fooducate_bar_description);
				// The template's $categoryMin and $categoryMax placeholders are replaced by the
				// category's bounds as strings.
				fooducateBarDefaultDesc = fooducateBarDefaultDesc.replace("$categoryMin", grade.getCategoryMin());
				fooducateBarDefaultDesc = fooducateBarDefaultDesc.replace("$categoryMax", grade.getCategoryMax());
				fooducateBarDesc.setText(fooducateBarDefaultDesc);

				// Uses getFooducatePopupBarMargin, a separate margin table for the popup's bar,
				// with the same dp-to-px rounding as the tile.
				int marginPixel = (int) (getFooducatePopupBarMargin(grade.getValue()) * scale + 0.5f);
				lp.setMargins(0, 0, marginPixel, 0);
				fooducateBarPointerView.setLayoutParams(lp);  
				
				// update the grading bar
				for (int i=0; i<10; i++) {
					// check if that grade should be displayed with a N/A image
					if (i < grade.getCategoryMinInt() || i > grade.getCategoryMaxInt()) {
						String g = grade.getGradeString(i);
						int imageResourceId = getFooducateBarImageId(g);
						int textResourceId = getFooducateBarTextId(g);
						ImageView barImage = (ImageView) popupLayout.findViewById(imageResourceId);
						barImage.setImageResource(R.drawable.fooducate_bar_na);
						TextView barText = (TextView) popupLayout.findViewById(textResourceId);
						// Besides the N/A image, the popup also grays the grade's text label,
						// which the tile does not do.
						barText.setTextColor(getResources().getColor(R.color.disabled_gray));
					}
				}	
				
				// START THE CALORIES DISPLAY
				CaloriesPerServing caloriesPerServing = fooducate.getCaloriesPerServing();
				TextView calPerServingTextView = (TextView) popupLayout.findViewById(R.id.calPerServingTextView);
				// The calorie section repeats the value and adds a comment, the category min, max
				// and average, a pointer and a highlighted bar cell.
				calPerServingTextView.setText(String.valueOf(caloriesPerServing.getValue()));
				
				TextView fooducateCalComment = (TextView) popupLayout.findViewById(R.id.fooducateCalComment);
				fooducateCalComment.setText(caloriesPerServing.getComment());
				
				TextView fooducateCalMin = (TextView) popupLayout.findViewById(R.id.fooducateCalMin);
				String fooducateCalDefaultMin = getResources().getString(R.string.fooducate_cal_min);
				// Only the min goes through a template, via $calnumber; the max and average are
				// shown as bare numbers.
				fooducateCalDefaultMin = fooducateCalDefaultMin.replace("$calnumber", String.valueOf(caloriesPerServing.getCategoryMin()));
				fooducateCalMin.setText(fooducateCalDefaultMin);

				TextView fooducateCalMax = (TextView) popupLayout.findViewById(R.id.fooducateCalMax);
				fooducateCalMax.setText(String.valueOf(caloriesPerServing.getCategoryMax()));

				TextView fooducateCalAvg = (TextView) popupLayout.findViewById(R.id.fooducateCalAvg);
				fooducateCalAvg.setText(String.valueOf(caloriesPerServing.getCategoryAvg()));
				
				// Update the slider pointer 
				if (caloriesPerServing.getValue() < caloriesPerServing.getCategoryAvg()) {
					float calsPerPosition = (caloriesPerServing.getCategoryAvg() - caloriesPerServing.getCategoryMin()) / 7;
					int position = (int) ((caloriesPerServing.getValue() - caloriesPerServing.getCategoryMin()) / calsPerPosition);
					
					ImageView fooducateCalPointerView = (ImageView) popupLayout.findViewById(R.id.fooducateCalPointerImageView);
					marginPixel = (int) (getFooducatePopupCalMargin(position, false) * scale + 0.5f);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT
					);
					lp2.setMargins(0, 0, marginPixel, 0);
					fooducateCalPointerView.setLayoutParams(lp2); 
					
					// The same position both places the pointer and picks the cell to blacken, so
					// the two stay in line.
					ImageView fooducateCalBarImageView = (ImageView) popupLayout.findViewById(getFooducatePopupCalBarImageId(position));
					fooducateCalBarImageView.setImageResource(R.drawable.fooducate_cal_black);
				} else {
					// Upper half: with the same numbers, a value of 200 gives (200 − 140) / 20 =
					// position 3, a margin of −(7 + 36) = −43 dp and bar cell 3 + 7 = 10. A value
					// equal to the max gives position 7 and cell 14, which the id switch sends to
					// its default, cell 0.
					float calsPerPosition = (caloriesPerServing.getCategoryMax() - caloriesPerServing.getCategoryAvg()) / 7;
					int position = (int) ((caloriesPerServing.getValue() - caloriesPerServing.getCategoryAvg()) / calsPerPosition);
					
					ImageView fooducateCalPointerView = (ImageView) popupLayout.findViewById(R.id.fooducateCalPointerImageView);
					marginPixel = (int) (getFooducatePopupCalMargin(position, true) * scale + 0.5f);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT
					);
					lp2.setMargins(0, 0, marginPixel, 0);
					fooducateCalPointerView.setLayoutParams(lp2); 
					
					ImageView fooducateCalBarImageView = (ImageView) popupLayout.findViewById(getFooducatePopupCalBarImageId(position+7));
					fooducateCalBarImageView.setImageResource(R.drawable.fooducate_cal_black);
				}
				
				TextView fooducateCalDesc = (TextView) popupLayout.findViewById(R.id.fooducateCalDesc);
				String fooducateCalDefaultDesc = getResources().getString(R.string.fooducate_cal_description);
				// $cal is replaced by the category average.
				fooducateCalDefaultDesc = fooducateCalDefaultDesc.replace("$cal", String.valueOf(caloriesPerServing.getCategoryAvg()));
				fooducateCalDesc.setText(fooducateCalDefaultDesc);
				// END THE CALORIES DISPLAY
				
				// START THE THINGS TO KNOW DISPLAY
				TextView fooducateTTKTitle = (TextView) popupLayout.findViewById(R.id.fooducateTTKTitle);
				String fooducateTTKTitleDefault = getResources().getString(R.string.fooducate_ttk_title);
				// The title shows how many things-to-know entries there are, and the loop below
				// adds one row per entry.
				fooducateTTKTitleDefault = fooducateTTKTitleDefault.replace("$numttk", String.valueOf(fooducate.getThingsToKnow().size()));
				fooducateTTKTitle.setText(fooducateTTKTitleDefault);

				LinearLayout fooducateLinearLayout = (LinearLayout) popupLayout.findViewById(R.id.fcTTKLinearLayout);
				
		    	for (final ThingToKnow thingToKnow: fooducate.getThingsToKnow()) {
		    			View ttkLayout = LayoutInflater.from(getActivity()).inflate(R.layout.product_details_fc_ttk, null);
		    			ImageView fcTTKTypeImageView = (ImageView) ttkLayout.findViewById(R.id.fcTTKTypeImageView);
		    			// Only the types "positive" and "negative" set an icon; any other type
		    			// leaves whatever image the row layout provides.
		    			if (thingToKnow.getType().equals("positive"))
		    				fcTTKTypeImageView.setImageResource(R.drawable.fooducate_greencheck);
		    			else if (thingToKnow.getType().equals("negative"))
		    				fcTTKTypeImageView.setImageResource(R.drawable.fooducate_exclamation);
		    			TextView fcTTKHeadingTextView = (TextView) ttkLayout.findViewById(R.id.fcTTKHeadingTextView);
		    			fcTTKHeadingTextView.setText(thingToKnow.getHeading());
		    			TextView fcTTKDescTextView = (TextView) ttkLayout.findViewById(R.id.fcTTKDescTextView);
		    			fcTTKDescTextView.setText(thingToKnow.getDescription());
		    			fooducateLinearLayout.addView(ttkLayout);
		    	}
		    	// END THE THINGS TO KNOW DISPLAY
				
				LinearLayout getApp = (LinearLayout) popupLayout.findViewById(R.id.getApp);
				getApp.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Store listing for the companion app.
								intent.setData(Uri.parse("market://details?id=com.fooducate.nutritionapp"));
								startActivity(intent);
							}
						});
				
				// Create a new Dialog
	            final Dialog dialog = new Dialog(getActivity());

	            //hide title for dialog
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	            //set our custom layout as content view
	            dialog.setContentView(popupLayout);
	            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	            
	    		// make the pop up dismiss when the user taps outside of it
	    		dialog.setCanceledOnTouchOutside(true);

	            //display the dialog
	            dialog.show();

	            ImageView closeBtn = (ImageView) popupLayout.findViewById(R.id.closePopupBtn);
				closeBtn.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						});
				
		    	// Tagged "food" for this tile's taps.
		    	TrackingUtils.TrackingEvent trackingEvent = Objects.requireNonNull(new TrackingUtils(getActivity())).new TrackingEvent();
				trackingEvent.eventType = "ANDR.TAPPED_DETAILS";
		        trackingEvent.addEventData("type", "food");
				TrackingService.trackEvent(trackingEvent);	
		    }
	    };
	    fooducateLinearLayout.setOnClickListener(fooducateClick);
	    fooducateLinearLayout.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Exact, case-sensitive lookup over ten grade strings; any other grade gets the N/A drawable.
     */
    private int getFooducateGradeIcon(String grade) {
    	int drawable;
    	if (grade.equals("A"))
    		drawable = R.drawable.fooducate_a;
		else if (grade.equals("A-"))
    		drawable = R.drawable.fooducate_a_minus;
		else if (grade.equals("B"))
    		drawable = R.drawable.fooducate_b;
		else if (grade.equals("B-"))
    		drawable = R.drawable.fooducate_b_minus;
		else if (grade.equals("B+"))
    		drawable = R.drawable.fooducate_b_plus;
		else if (grade.equals("C"))
    		drawable = R.drawable.fooducate_c;
		else if (grade.equals("C-"))
    		drawable = R.drawable.fooducate_c_minus;
		else if (grade.equals("C+"))
    		drawable = R.drawable.fooducate_c_plus;
		else if (grade.equals("D"))
    		drawable = R.drawable.fooducate_d;
		else if (grade.equals("D+"))
    		drawable = R.drawable.fooducate_d_plus;
		else 
			drawable = R.drawable.fooducate_na;
		
		return drawable;
    }
    
    /**
     * Tile pointer offsets in dp. The values step by 5 from −24 for A to +24 for D, except for an
     * 8 dp jump between B- and C+, where the sign flips. Unknown grades get 0.
     */
    private float getFooducateBarMargin(String grade) {
    	float margin; 
    	if (grade.equals("A"))
    		margin = -24;
		else if (grade.equals("A-"))
    		margin = -19;
		else if (grade.equals("B+"))
    		margin = -14;
		else if (grade.equals("B"))
    		margin = -9;
		else if (grade.equals("B-"))
    		margin = -4;
		else if (grade.equals("C+"))
    		margin = 4;
		else if (grade.equals("C"))
    		margin = 9;
		else if (grade.equals("C-"))
    		margin = 14;
		else if (grade.equals("D+"))
    		margin = 19;
		else if (grade.equals("D"))
    		margin = 24;
		else
			margin = 0;
		
		return margin;
    }

    /**
     * Popup pointer offsets in dp, stepping by 16 to 19 from −79 for A to +77 for D; unknown
     * grades get 0.
     */
    private float getFooducatePopupBarMargin(String grade) {
    	float margin; 
    	if (grade.equals("A"))
    		margin = -79;
		else if (grade.equals("A-"))
    		margin = -62;
		else if (grade.equals("B+"))
    		margin = -45;
		else if (grade.equals("B"))
    		margin = -28;
		else if (grade.equals("B-"))
    		margin = -10;
		else if (grade.equals("C+"))
    		margin = 9;
		else if (grade.equals("C"))
    		margin = 25;
		else if (grade.equals("C-"))
    		margin = 41;
		else if (grade.equals("D+"))
    		margin = 58;
		else if (grade.equals("D"))
    		margin = 77;
		else 
			margin = 0;
		
		return margin;
    }

    /**
     * Right-margin offset in dp for the calorie pointer, 12 dp per step. In the lower half
     * position 0 gives 79 and position 6 gives 7; in the upper half position 0 gives −7 and
     * position 6 gives −79, so the two halves mirror each other around the average.
     */
    private float getFooducatePopupCalMargin(int position, boolean secondHalf) {
    	float margin;
    	if (secondHalf)
    		margin = -(7 + (12 * position));
    	else
    		margin = 7 + (12 * (6-position));
    	
    	return margin;
    }
    
    /**
     * Maps slider positions 0 to 13 onto the fourteen bar-cell view ids; any other position,
     * negative or above 13, falls through to cell 0.
     */
    private int getFooducatePopupCalBarImageId(int position) {
    int id;
    switch(position) {
		case 0:
			id = R.id.fooducateCal0;
			break;
		case 1:
			id = R.id.fooducateCal1;
			break;
		case 2:
			id = R.id.fooducateCal2;
			break;
		case 3:
			id = R.id.fooducateCal3;
			break;
		case 4:
			id = R.id.fooducateCal4;
			break;
		case 5:
			id = R.id.fooducateCal5;
			break;
		case 6:
			id = R.id.fooducateCal6;
			break;
		case 7:
			id = R.id.fooducateCal7;
			break;
		case 8:
			id = R.id.fooducateCal8;
			break;
		case 9:
			id = R.id.fooducateCal9;
			break;
		case 10:
			id = R.id.fooducateCal10;
			break;
		case 11:
			id = R.id.fooducateCal11;
			break;
		case 12:
			id = R.id.fooducateCal12;
			break;
		case 13:
			id = R.id.fooducateCal13;
			break;
		default:
			id = R.id.fooducateCal0;
			break;
    	}
    	return id;
    }
    
    /**
     * Returns a view id, not a drawable, despite the variable name; unknown grades fall back to
     * the A bar view.
     */
    private int getFooducateBarImageId(String grade) {
    	int drawable;
    	if (grade.equals("A"))
    		drawable = R.id.fooducateBarAImageView;
		else if (grade.equals("A-"))
    		drawable = R.id.fooducateBarAMinusImageView;
		else if (grade.equals("B"))
    		drawable = R.id.fooducateBarBImageView;
		else if (grade.equals("B-"))
    		drawable = R.id.fooducateBarBMinusImageView;
		else if (grade.equals("B+"))
    		drawable = R.id.fooducateBarBPlusImageView;
		else if (grade.equals("C"))
    		drawable = R.id.fooducateBarCImageView;
		else if (grade.equals("C-"))
    		drawable = R.id.fooducateBarCMinusImageView;
		else if (grade.equals("C+"))
    		drawable = R.id.fooducateBarCPlusImageView;
		else if (grade.equals("D"))
    		drawable = R.id.fooducateBarDImageView;
		else if (grade.equals("D+"))
    		drawable = R.id.fooducateBarDPlusImageView;
		else 
			drawable = R.id.fooducateBarAImageView;
		
		return drawable;
    }

    /**
     * Text-view counterpart of getFooducateBarImageId, used only by the popup to gray out labels;
     * unknown grades fall back to the A label.
     */
    private int getFooducateBarTextId(String grade) {
    	int drawable;
    	if (grade.equals("A"))
    		drawable = R.id.fooducateBarATextView;
		else if (grade.equals("A-"))
    		drawable = R.id.fooducateBarAMinusTextView;
		else if (grade.equals("B"))
    		drawable = R.id.fooducateBarBTextView;
		else if (grade.equals("B-"))
    		drawable = R.id.fooducateBarBMinusTextView;
		else if (grade.equals("B+"))
    		drawable = R.id.fooducateBarBPlusTextView;
		else if (grade.equals("C"))
    		drawable = R.id.fooducateBarCTextView;
		else if (grade.equals("C-"))
    		drawable = R.id.fooducateBarCMinusTextView;
		else if (grade.equals("C+"))
    		drawable = R.id.fooducateBarCPlusTextView;
		else if (grade.equals("D"))
    		drawable = R.id.fooducateBarDTextView;
		else if (grade.equals("D+"))
    		drawable = R.id.fooducateBarDPlusTextView;
		else 
			drawable = R.id.fooducateBarATextView;
		
		return drawable;
    }

    /**
     * Shows the book details tile when details with a publisher are present. Otherwise it hides
     * that tile and, if there is a description, reveals the plain description tile. The tile shows
     * publisher, authors, format, page count and description, and its popup adds the title, a
     * publication line and praise quotes.
     */
    public void updateDetailsUI(final Details details, final String title, final String description, View v) {
    	final LinearLayout prodDetailsDescAltLinearLayout = (LinearLayout) v.findViewById(R.id.prodDetailsDescAltLinearLayout);
		if (details != null && details.getPublisher() != null) {
	    	TextView publisherTextView = (TextView) v.findViewById(R.id.productDetailsPublisher);
	    	String publisherText = getResources().getString(R.string.by_publisher);
	    	// Placeholders such as $publisher are replaced as plain text, and String.replace
	    	// replaces every occurrence.
	    	final String publisherStr = publisherText.replace("$publisher", details.getPublisher());
	    	publisherTextView.setText(publisherStr);
	    	
	    	TextView authorsTextView = (TextView) v.findViewById(R.id.authors);
	    	String authorsText = getResources().getString(R.string.from_authors);
	    	String authors = "";
	    	// Joins authors with ", " and puts " and " before the last one. One author gives just
	    	// the name, two give "A and B", three give "A, B and C", and an empty list replaces
	    	// $authors with nothing.
	    	for (int i=0; i<details.getAuthors().size(); i++) {
	    		String author = (String) details.getAuthors().get(i);
	    		if (i>0 && i==details.getAuthors().size()-1) 
	    			authors += " and ";
	    		else if (i>0)
	    			authors += ", "; 
	    		authors += author;
	    	}

	    	final String authorsString = authorsText.replace("$authors", authors);
	    	authorsTextView.setText(authorsString);
	    	
	    	TextView bookFormatTextView = (TextView) v.findViewById(R.id.bookFormat);
	    	bookFormatTextView.setText(details.getFormat());
	    	
	    	TextView bookPages = (TextView) v.findViewById(R.id.bookPages);
	    	String pagesText = getResources().getString(R.string.num_pages);
	    	// The page count is converted with String.valueOf and put into the $pageNum slot.
	    	final String pagesStr = pagesText.replace("$pageNum", String.valueOf(details.getPages()));
	    	bookPages.setText(pagesStr);
	    	
	    	TextView descTextView = (TextView) v.findViewById(R.id.product_details_description);
	    	descTextView.setText(description);
    		
    		 // authorsString and pagesStr are final so that the popup reuses the exact strings
    		 // built for the tile.
    		 OnClickListener popupClick = new OnClickListener() {
    			 public void onClick(View v) {

    			    LayoutInflater inflater = getActivity().getLayoutInflater();
    			    View popupLayout;
    			    popupLayout = inflater.inflate(R.layout.product_details_info_desc_ss_popup,
    			                               null);
    				
    				TextView titleTextView = (TextView) popupLayout.findViewById(R.id.ssTitleTextView);
    				titleTextView.setText(title);
    				
    				TextView authorsTextView = (TextView) popupLayout.findViewById(R.id.authors);
    				authorsTextView.setText(authorsString);
    				
    				TextView bookFormatTextView = (TextView) popupLayout.findViewById(R.id.bookFormat);
    				bookFormatTextView.setText(details.getFormat());
    				
    				TextView bookPages = (TextView) popupLayout.findViewById(R.id.bookPages);
    				bookPages.setText(pagesStr);
    				
    				String publishedAtBy = getResources().getString(R.string.published_at_by);
    				// Parses the publication date as year, month and day digits and reformats it
    				// as an abbreviated month name plus year in the default locale. If parsing
    				// fails, the raw string goes in instead, so the line still shows something.
    				SimpleDateFormat curFormatter = new SimpleDateFormat("yyyyMMdd"); 
    				try {
						Date date = curFormatter.parse(details.getPubdate());
					    SimpleDateFormat postFormatter = new SimpleDateFormat("MMM yyyy");
					    String newDate = postFormatter.format(date); 
					    publishedAtBy = publishedAtBy.replace("$pubdate", newDate);
					} catch (ParseException e) {
						Log.d("ProductDetailsInfoFragment", "Error parsing pubdate");
						publishedAtBy = publishedAtBy.replace("$pubdate", details.getPubdate());
					}
    				// The publisher is filled in after the date, and both placeholders sit in the
    				// one template.
    				publishedAtBy = publishedAtBy.replace("$publisher", details.getPublisher());
    				TextView published = (TextView) popupLayout.findViewById(R.id.pubdate);
    				published.setText(publishedAtBy);
    				
    				TextView descTextView = (TextView) popupLayout.findViewById(R.id.ssDescTextView);
    				descTextView.setText(description);
    				
    				TextView praisesTitle = (TextView) popupLayout.findViewById(R.id.praise_for_title);
    				praisesTitle.setText(" " + title);
    				
    				LinearLayout ssPraiseLinearLayout = (LinearLayout) popupLayout.findViewById(R.id.ssPraiseLinearLayout);
    				
    		    	// One praise row per string; an empty list leaves the section without rows.
    		    	for (String praise: details.getPraises()) {
    		    			View ssPraiseLayout = LayoutInflater.from(getActivity()).inflate(R.layout.product_details_ss_praise, null);
    		    			TextView ssPraiseTextView = (TextView) ssPraiseLayout.findViewById(R.id.ssPraiseTextView);
    		    			ssPraiseTextView.setText(praise);
    		    			ssPraiseLinearLayout.addView(ssPraiseLayout);
    		    	}
    		    	
    				LinearLayout getApp = (LinearLayout) popupLayout.findViewById(R.id.getApp);
    				getApp.setOnClickListener(new OnClickListener() {
    							
    							public void onClick(View v) {
    								Intent intent = new Intent(Intent.ACTION_VIEW);
    								intent.setData(Uri.parse("http://www.simonandschuster.com/"));
    								startActivity(intent);
    							}
    						});

    			    // Create a new Dialog
    	            final Dialog dialog = new Dialog(getActivity());

    	            //hide title for dialog
    	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    	            //set our custom layout as content view
    	            dialog.setContentView(popupLayout);
    	            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    	            
    	    		// make the pop up dismiss when the user taps outside of it
    	    		dialog.setCanceledOnTouchOutside(true);

    	            //display the dialog
    	            dialog.show();

    	            ImageView closeBtn = (ImageView) popupLayout.findViewById(R.id.closePopupBtn);
    				closeBtn.setOnClickListener(new OnClickListener() {
    							
    							public void onClick(View v) {
    								if (dialog.isShowing()) {
    									dialog.dismiss();
    								}
    							}
    						});
    				
    				// tracking
    		   	    TrackingUtils.TrackingEvent trackingEvent = Objects.requireNonNull(new TrackingUtils(getActivity())).new TrackingEvent();
    	           	trackingEvent.eventType = "ANDR.TAPPED_DETAILS";
    		        // Tagged "ss" for the book details tile.
    		        trackingEvent.addEventData("type", "ss");
    	           	TrackingService.trackEvent(trackingEvent);	
    			 }
    		 };

    	    prodDetailsDescAltLinearLayout.setOnClickListener(popupClick);
		    prodDetailsDescAltLinearLayout.setVisibility(View.VISIBLE);
		} else {
			// The only place that can show the plain description tile that updateDescription hid;
			// with a null description it stays hidden.
			if (description != null) {
				LinearLayout prodDetailsDescLinearLayout = (LinearLayout) v.findViewById(R.id.prodDetailsDescLinearLayout);
				prodDetailsDescLinearLayout.setVisibility(View.VISIBLE);
			}
			prodDetailsDescAltLinearLayout.setVisibility(View.GONE);
		}
    }

    /**
     * Picks nutrition data from Fooducate first, and from DailyBurn when Fooducate is absent or
     * has no nutrition. It then shows up to four main facts on the tile and the full facts in a
     * popup on tap. With neither source the tile is hidden.
     */
    public void updateNutritionUI(final Fooducate fooducate, final DailyBurn dailyburn, View v) {
    	View nutritionLinearLayout = v.findViewById(R.id.nutritionLinearLayout);
    	String source = null;
    	Nutrition nutritionData = null;
    	if (fooducate != null) {
    		nutritionData = fooducate.getNutrition();
    		source = "fooducate";
    	}
    	if (nutritionData == null && dailyburn != null) {
    		nutritionData = dailyburn.getNutrition();
    		source = "dailyburn";
    	}
    	if (nutritionData != null) {
    		final String nutritionSource = source;
    		final Nutrition nutrition = nutritionData;
    		// source cannot be null here, because it is set in the same branches that set
    		// nutritionData. Only DailyBurn changes the subtitle; the Fooducate subtitle comes
    		// from the layout.
    		if (nutritionSource.equals("dailyburn")) {
    			TextView nutritionSubTitle = (TextView) v.findViewById(R.id.nutritionSubtitle);
    			nutritionSubTitle.setText(R.string.by_dailyburn);
    		}
    		LinearLayout nutritionLabelsLinearLayout = (LinearLayout) v.findViewById(R.id.nutritionLabelsLinearLayout);
    		// Cleared first because the receiver can call this again on a later broadcast, and
    		// without the clear the label views would pile up.
    		nutritionLabelsLinearLayout.removeAllViews();
	    	int i=0;
	    	for (Entry<String, Fact> entry: nutrition.getMainFacts().entrySet()) {
	    		String label = entry.getKey();
	    		Fact fact = entry.getValue();
    			// Caps the tile at four labels, chosen by the map's iteration order. The fourth
    			// label hides its divider so that none trails at the end; with fewer than four
    			// facts, the last one keeps its divider.
    			if (i>=4) break;
    			View niLabelLayout = LayoutInflater.from(getActivity()).inflate(R.layout.product_details_ni_label, null);
    			TextView niLabelNumTextView = (TextView) niLabelLayout.findViewById(R.id.niLabelNum);
    			// The value is truncated to an int, so 12.9 shows as "12".
    			niLabelNumTextView.setText(String.valueOf((int) fact.getValue()));
    			TextView niLabelNameTextView = (TextView) niLabelLayout.findViewById(R.id.niLabelName);
    			niLabelNameTextView.setText(label);
    			if (i == 3) {
        			View niLabelDividerView = niLabelLayout.findViewById(R.id.niLabelDivider);
        			niLabelDividerView.setVisibility(View.GONE);
    			}
    			nutritionLabelsLinearLayout.addView(niLabelLayout);
    			i++;
	    	}

		    OnClickListener nutritionClick = new OnClickListener() {
			    public void onClick(View v) {
			    	LayoutInflater inflater = getActivity().getLayoutInflater();
			    	View popupLayout = inflater.inflate(R.layout.product_details_info_nutrition_popup, null);
			    	
			    	// Without a serving size, the popup keeps whatever text its layout defines.
			    	if (nutrition.getServingSize() != null) {
			    		TextView servingSizeTextView = (TextView) popupLayout.findViewById(R.id.servingSizeTextView);
			    		servingSizeTextView.setText(nutrition.getServingSize());
			    	}

					Map<String, Fact> facts = nutrition.getMainFacts();
					// Merges the detailed facts into the map returned by getMainFacts, so the
					// lookups below see both sets; on a shared key the detailed fact wins.
					facts.putAll(nutrition.getDetailedFacts());
			    	
					NutritionFactsDisplay nutritionFactsDisplay = new NutritionFactsDisplay();
					
			    	// Each call walks one display table from NutritionFactsDisplay and adds a row
			    	// only for labels found in facts, so the table order, not the map order, sets
			    	// the row order.
			    	addNutritionFacts(popupLayout, nutritionFactsDisplay.mAPSFactsDisplay, facts, inflater, R.id.nutritionAPSFactsLinearLayout, R.layout.product_details_nutrition_aps_fact);
			    	addNutritionFacts(popupLayout, nutritionFactsDisplay.mFactsDisplay, facts, inflater, R.id.nutritionFactsLinearLayout, R.layout.product_details_nutrition_fact);
			    	
			    	if (nutritionSource.equals("dailyburn")) {
			    		ImageView nutritionSourceImageView = (ImageView) popupLayout.findViewById(R.id.nutritionSourceImageView);
			    		nutritionSourceImageView.setImageResource(R.drawable.dailyburn_logo);
			    	}

					LinearLayout ggGetApp = (LinearLayout) popupLayout.findViewById(R.id.getApp);
					ggGetApp.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The store link follows the source the data came from.
									if (nutritionSource.equals("dailyburn")) 
										intent.setData(Uri.parse("market://details?id=com.dailyburn.android"));
									else
										intent.setData(Uri.parse("market://details?id=com.fooducate.nutritionapp"));
									startActivity(intent);
								}
							});
					
					// Create a new Dialog
		            final Dialog dialog = new Dialog(getActivity());
		
		            //hide title bar
		            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		            //set our custom layout as content view
		            dialog.setContentView(popupLayout);
		            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		            
		    		// make the pop up dismiss when the user taps outside of it
		    		dialog.setCanceledOnTouchOutside(true);

		            //display the dialog
		            dialog.show();

		            ImageView closeBtn = (ImageView) popupLayout.findViewById(R.id.closePopupBtn);
					closeBtn.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								}
							});
					
					// tracking
			    	TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
		           	trackingEvent.eventType = "ANDR.TAPPED_DETAILS";
			        // Tagged "nutr" for the nutrition tile.
			        trackingEvent.addEventData("type", "nutr");
		           	TrackingService.trackEvent(trackingEvent);	
			    }
		    };
		    nutritionLinearLayout.setOnClickListener(nutritionClick);
		   
			nutritionLinearLayout.setVisibility(View.VISIBLE);
    	} else {
			nutritionLinearLayout.setVisibility(View.GONE);
		}
	}

    /**
     * Appends one inflated row, to the container whose id is parentLayout, for each entry of
     * factDisplays whose label is a key in facts; labels missing from facts are skipped. The
     * entry's key decides whether the label is bold or indented.
     */
    private void addNutritionFacts(View popupLayout, SingleFactDisplay[] factDisplays, 
    		Map<String, Fact> facts, LayoutInflater inflater, int parentLayout, int layout) 
    {
    	// get the Linear Layout that holds the fact rows
    	LinearLayout nutritionAPSFactsLinearLayout = (LinearLayout) popupLayout.findViewById(parentLayout);
    	
    	// loop through the labels and add a view for each one present in the facts param
    	for (int i=0; i<factDisplays.length; i++) {
    		SingleFactDisplay factDisplay = factDisplays[i];
	    	// check that the facts data contains this label
    		if (facts.containsKey(factDisplay.mLabel)) {
				View factLayout = inflater.inflate(layout, null);
				Fact fact = facts.get(factDisplay.mLabel);
					
				// set the fact label
				TextView nutFactLabelTextView = (TextView) factLayout.findViewById(R.id.nutFactLabelTextView);
				nutFactLabelTextView.setText(factDisplay.mLabel);
				if (factDisplay.mKey == FactKey.BOLD)
					nutFactLabelTextView.setTypeface(null, Typeface.BOLD);
				if (factDisplay.mKey == FactKey.INDENT) {
					// Convert the dps to pixels
					final float scale = getActivity().getResources().getDisplayMetrics().density;
					// 10 dp converted to px with rounding; at density 2.0 that is 20 px of left
					// padding.
					int indentPx = (int) (10 * scale + 0.5f);
					nutFactLabelTextView.setPadding(indentPx, 0, 0, 0);
				}
		
				TextView nutFactValueTextView = (TextView) factLayout.findViewById(R.id.nutFactValueTextView);
				// A value of -1 hides the amount, and INVISIBLE keeps its space so the percentage
				// column stays aligned.
				if (fact.getValue() == -1) {
					nutFactValueTextView.setVisibility(View.INVISIBLE);
				} else {
					// Whole numbers print without decimals and fractions keep them: 12.0 gives
					// "12" and 2.5 gives "2.5". The unit is then appended with no space, giving
					// for example "2.5g".
					String value = String.valueOf((int) fact.getValue());
					if (fact.getValue() % 1 > 0)
						value = String.valueOf(fact.getValue());
					if (fact.getUnit() != null)
						value += fact.getUnit();
					nutFactValueTextView.setText(value);
				}
		
				TextView nutFactRdvpctTextView = (TextView) factLayout.findViewById(R.id.nutFactRdvpctTextView);
				// A null daily-value percentage hides that column, again keeping its space.
				if (fact.getRdvpct() == null) {
					nutFactRdvpctTextView.setVisibility(View.INVISIBLE);
				} else {
					nutFactRdvpctTextView.setText(fact.getRdvpct());
				}
				
				// Rows are added in the display table's order.
				nutritionAPSFactsLinearLayout.addView(factLayout);
    		}
    	}
    }
    
    /**
     * Shows the allergen tile with the first allergen's name, or a no-allergens text when the list
     * is empty, and hides the tile when there is no FoodEssentials data. Tapping it opens a popup
     * with one row per allergen.
     */
    public void updateFoodEssentialsUI(final FoodEssentials foodEssentials, View v) {
    	View foodEssentialsLinearLayout = v.findViewById(R.id.foodEssentialsLinearLayout);
		if (foodEssentials == null) {
			foodEssentialsLinearLayout.setVisibility(View.GONE);
		} else {
		    OnClickListener foodEssentialsClick = new OnClickListener() {
			    public void onClick(View v) {
					View popupLayout;
					popupLayout = getActivity().getLayoutInflater().inflate(R.layout.product_details_info_fe_popup, null);
					
					LinearLayout feLabelsLinearLayout = (LinearLayout) popupLayout.findViewById(R.id.feLabelsLinearLayout);
					
			    	for(Allergen allergen: foodEssentials.getAllergens()) {
		    			View feLabelLayout = LayoutInflater.from(getActivity()).inflate(R.layout.product_details_fe_label, null);
		    			TextView feLabelNameTextView = (TextView) feLabelLayout.findViewById(R.id.feLabelNameTextView);
		    			feLabelNameTextView.setText(allergen.getName());
		    			// Each allergen row has contains, may-contain and N/A sections. A null
		    			// value hides its own section, and either non-null value hides N/A, so N/A
		    			// stays visible only when both are null.
		    			if (allergen.getContains() == null) {
			    			View feLabelContainsLinearLayout = feLabelLayout.findViewById(R.id.feLabelContainsLinearLayout);
			    			feLabelContainsLinearLayout.setVisibility(View.GONE);
		    			} else {
			    			TextView feLabelContainsTextView = (TextView) feLabelLayout.findViewById(R.id.feLabelContainsTextView);
			    			feLabelContainsTextView.setText(allergen.getContains());
			    			View feLabelNALinearLayout = feLabelLayout.findViewById(R.id.feLabelNALinearLayout);
			    			feLabelNALinearLayout.setVisibility(View.GONE);
		    			}
		    			
		    			// Handled on its own rather than as an else-if, so an allergen can show
		    			// both the contains and the may-contain sections.
		    			if (allergen.getMayContain() == null) {
			    			View feLabelMayContainLinearLayout = feLabelLayout.findViewById(R.id.feLabelMayContainLinearLayout);
			    			feLabelMayContainLinearLayout.setVisibility(View.GONE);
		    			} else {
			    			TextView feLabelMayContainTextView = (TextView) feLabelLayout.findViewById(R.id.feLabelMayContainTextView);
			    			feLabelMayContainTextView.setText(allergen.getMayContain());
			    			View feLabelNALinearLayout = feLabelLayout.findViewById(R.id.feLabelNALinearLayout);
			    			feLabelNALinearLayout.setVisibility(View.GONE);
		    			}
		    			
		    			feLabelsLinearLayout.addView(feLabelLayout);
			    	}

					LinearLayout ggGetApp = (LinearLayout) popupLayout.findViewById(R.id.getApp);
					ggGetApp.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("http://www.foodessentials.com/blog/"));
									startActivity(intent);
								}
							});
					
					// Create a new Dialog
		            final Dialog dialog = new Dialog(getActivity());
		
		            //hide title bar
		            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		            //set our custom layout as content view
		            dialog.setContentView(popupLayout);
		            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		            
		    		// make the pop up dismiss when the user taps outside of it
		    		dialog.setCanceledOnTouchOutside(true);

		            //display the dialog
		            dialog.show();

		            ImageView closeBtn = (ImageView) popupLayout.findViewById(R.id.closePopupBtn);
					closeBtn.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								}
							});
					
					// tracking
			    	TrackingUtils.TrackingEvent trackingEvent = (new TrackingUtils(getActivity())).new TrackingEvent();
		           	trackingEvent.eventType = "ANDR.TAPPED_DETAILS";
			        // Tagged "allrgn" for the allergen tile.
			        trackingEvent.addEventData("type", "allrgn");
		           	TrackingService.trackEvent(trackingEvent);	
			    }
		    };
		    // Only the first allergen's name appears on the tile; the full list is in the popup.
		    if (foodEssentials.getAllergens().size() > 0) {
			    	TextView allergenInfoTextView = (TextView) v.findViewById(R.id.allergenInfoTextView);
			    	allergenInfoTextView.setText(foodEssentials.getAllergens().get(0).getName());
		    } else {
			    TextView allergenInfoTextView = (TextView) v.findViewById(R.id.allergenInfoTextView);
			    allergenInfoTextView.setText(getResources().getString(R.string.no_allergens));
		    }	
			
			// set up the click response for the short description widget
			foodEssentialsLinearLayout.setOnClickListener(foodEssentialsClick);
			
			// The tile is shown whenever FoodEssentials data exists, even with an empty allergen
			// list, in which case it reads as no allergens.
			foodEssentialsLinearLayout.setVisibility(View.VISIBLE);
		}
    }
}
