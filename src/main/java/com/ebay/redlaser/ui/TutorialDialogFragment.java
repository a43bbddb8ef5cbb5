/*
 * Shows a one-time, full-screen translucent tutorial overlay picked by the screen-type argument,
 * and records in shared preferences that it has been shown. onCreate reads the argument.
 * onCreateDialog then decides whether to show anything at all: it skips large or xlarge screens,
 * API levels 11 to 13, and displays 480 pixels tall or less. Otherwise it inflates the matching
 * layout and locks the activity's orientation. The lock is released either by a tap on the layout
 * or, through the mOrientationLocked flag, by onCancel.
 */
package com.ebay.redlaser.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.ebay.redlaser.R;

public class TutorialDialogFragment extends DialogFragment { 
	
	private static final String TAG = "TutorialDialogFragment";
	
	public static final String ARG_SCREEN_TYPE = "arg_screen_type";

	/**
	 * Stays -1 until onCreate reads the argument; only the values 1 to 5 select a layout.
	 */
	private int mScreenType = -1;
	
	private boolean mOrientationLocked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle, or getArguments() is null here;
		// if the key is absent the value is 0, which matches no layout.
		mScreenType = getArguments().getInt(ARG_SCREEN_TYPE);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
	    // The height is in raw pixels, so the 480 cutoff depends on the current rotation: a
	    // 480x800 phone reports 800 in portrait and gets the tutorial, but reports 480 in
	    // landscape and does not.
	    int height = display.getHeight();	   	    
	    int apiVersion = Build.VERSION.SDK_INT;
	    
	    Dialog dialog = null;
	    View tutorialLayout = null;
	    
	    boolean isTablet = isTablet(getActivity());
	    
	    // don't show tutorial on tablets
	    if(isTablet) {
	    	// Each of these three branches leaves dialog null and tells the fragment not to show
	    	// itself as a dialog.
	    	super.setShowsDialog(false);
	    // don't show tutorial on versions 3.0 - 3.2
	    } else if((apiVersion >= 11 && apiVersion <= 13)) {
	    	super.setShowsDialog(false);
	    } else if (height <= 480) {
     	   super.setShowsDialog(false);
	    } else {
	    	
	    	// Mode 0 is MODE_PRIVATE. Each case below sets its own flag and commits it
	    	// synchronously, so the tutorial counts as shown as soon as its layout is inflated,
	    	// before the user sees or dismisses it.
	    	final SharedPreferences.Editor ed = getActivity().getSharedPreferences("redlaser_prefs", 0).edit();
	    	
		    // A translucent theme with no title bar lets the tutorial layout sit over the
		    // activity.
		    dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		    
		    // set layout based on screen type
		    switch(mScreenType) {
		    case 1:
		    	Log.d(TAG, "tutorial - showing first startup screen");
		    	tutorialLayout = getActivity().getLayoutInflater().inflate(R.layout.tutorial_startup, null);
		    	ed.putBoolean("pref_startup_first_load", true);
		    	ed.commit();
		    	break;
		    case 2:
		    	Log.d(TAG, "tutorial - showing second startup screen");
		    	tutorialLayout = getActivity().getLayoutInflater().inflate(R.layout.tutorial_second_load, null);
		    	ed.putBoolean("pref_startup_second_load", true);
		    	ed.commit();
		    	break;
		    case 3:
		    	Log.d(TAG, "tutorial - showing lists startup screen");
		    	tutorialLayout = getActivity().getLayoutInflater().inflate(R.layout.tutorial_lists, null);
		    	ed.putBoolean("pref_startup_lists", true);
		    	ed.commit();
		    	break;
		    case 4:
		    	Log.d(TAG, "tutorial - showing loyalty startup screen");
		    	tutorialLayout = getActivity().getLayoutInflater().inflate(R.layout.tutorial_loyalty, null);
		    	ed.putBoolean("pref_startup_loyalty", true);
		    	ed.commit();
		    	break;
		    case 5:
		    	Log.d(TAG, "tutorial - showing instore alerts startup screen");
		    	tutorialLayout = getActivity().getLayoutInflater().inflate(R.layout.tutorial_instore_alerts, null);
		    	ed.putBoolean("pref_startup_instore_alerts", true);
		    	ed.commit();
		    	break;
	    	default:
	    		break;
		    }

		    if(tutorialLayout != null) {
			    
			    // The anonymous click listener can only capture a final variable.
			    final Dialog dialog1 = dialog;	    

			    // A tap anywhere on the tutorial closes it.
			    tutorialLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog1.dismiss();
						// unlock orientation to allow rotation
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				});
			    
			    // lock orientation while the dialog is shown
			    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			    // Records the lock so that onCancel unlocks only what this dialog locked.
			    mOrientationLocked = true;
			    
			    dialog.setContentView(tutorialLayout);		    
		    } else {
		    	// An unrecognised screen type falls back to the default empty dialog, and
		    	// orientation is never locked.
		    	dialog = super.onCreateDialog(savedInstanceState);
		    }
	    }
	    
	    return dialog;
	}	

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back-button dismissal comes here rather than through the layout's click listener, so the
		// orientation lock must also be released here.
		super.onCancel(dialog);
		// unlock orientation when the tutorial is closed with the back button
		if(mOrientationLocked && getActivity() != null) {
			// The null check covers a fragment that has already been detached from its activity
			// when cancelled.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Masks the size bits of screenLayout and counts large or xlarge as a tablet. The flags are
	 * set by the assignments inside the if conditions; the empty branch bodies do nothing.
	 */
	private boolean isTablet(Context context) {	    

		boolean xlarge = false;
		boolean large = false;
		  if(xlarge = ((context.getResources().getConfiguration().screenLayout 
		          & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
		  }
		  else if(large = ((context.getResources().getConfiguration().screenLayout 
		          & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
		  }
		  
	  return (xlarge || large);
	}
}
