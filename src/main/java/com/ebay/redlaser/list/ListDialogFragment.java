/*
 * Builds each step of a flow that creates or edits a named list, picks its icon and adds selected
 * items to lists, as AlertDialogs inside dialog fragments. Every step is a fresh instance of one
 * of the nested subclasses, and onCreateDialog picks the builder from the dialog type in its
 * arguments. Steps chain through showDialog, which creates the next fragment and forwards the
 * selected item ids (plus, for the icon step, the existing title and type) in its argument bundle.
 * Static fields carry the typed title, chosen icon, selected ids and error text across the
 * separate fragments. The title step must run before the icon step, because the icon step's OK
 * button saves the values the title step left behind and then resets them.
 */
package com.ebay.redlaser.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ebay.redlaser.R;
import com.ebay.redlaser.common.DatabaseHelper;
import com.ebay.redlaser.home.HomeActivity;
import com.ebay.redlaser.tracking.TrackingService;
import com.ebay.redlaser.tracking.TrackingUtils;

import java.util.ArrayList;

/**
 * One class serves every step: mDialogType chooses the builder, and the nested subclasses add
 * nothing but a distinct class for each step.
 */
public class ListDialogFragment extends SherlockDialogFragment {
	/**
	 * Values for ARG_DIALOG_TYPE that onCreateDialog switches on; any other value makes
	 * onCreateDialog return null.
	 */
	public static final int DIALOG_SET_LIST_TITLE    = 1;
	public static final int DIALOG_SET_LIST_ICON     = 2;
	public static final int DIALOG_EXISTING_LISTS    = 3;
	public static final int DIALOG_ADD_ITEMS_TO		 = 4;
	public static final int DIALOG_UNIQUE_LIST_NAME  = 5;
	public static final int DIALOG_EMPTY_LIST_NAME   = 6;
	public static final int DIALOG_ADD_TO_LIST       = 7;
	/**
	 * Static, so each new fragment in the chain sees what the previous step wrote; mNewListType
	 * holds the tapped grid position, which is saved as the list's "type".
	 */
	private static int mNewListType = 0;
	private static int mExistingListType = 0;
	/**
	 * Null or empty means the flow is creating a new list; otherwise it names the list being
	 * edited.
	 */
	private static String mNewListTitle;
	private static String mExistingListTitle;
	/**
	 * Read from the "searchIntoListName" argument and used only to fetch the history cursor in the
	 * add-to-list step.
	 */
	private String mAddToListName;
	/**
	 * Ids of the items to add; null when the flow only creates or edits a list.
	 */
	private static long[] mSelectedItemIds;
	
	/**
	 * Opened by createDialogAddToList; it is closed before being reopened and again in onDestroy.
	 */
	private Cursor mAddListCursor;
	/**
	 * Every list except History, sorted by name; it is queried for each dialog type and closed in
	 * onDestroy.
	 */
	private	Cursor existingListCursor;
	
	/**
	 * Bundle keys read in onCreate; the add-to-list name is read under the literal key
	 * "searchIntoListName".
	 */
	public final static String ARG_DIALOG_TYPE 		 = "dialogType";
	public final static String ARG_LIST_TITLE 		 = "listTitle";
	public final static String ARG_LIST_TYPE 		 = "listType";
	public final static String ARG_SELECTED_ITEMS 	 = "selectedItems";
	public final static String ARG_ADD_FROM_HISTORY	 = "addFromHistory";

	/**
	 * Tags passed to showDialog, which uses them both to choose the next step and as
	 * FragmentManager tags.
	 */
	public final static String TAG_DIALOG_EXISTING_LISTS = "existingLists";
	public final static String TAG_DIALOG_SET_LIST_TITLE = "setListTitle";
	public final static String TAG_DIALOG_SET_LIST_ICON  = "setListIcon";
	public final static String TAG_DIALOG_ADD_ITEMS_TO   = "addItemsTo";
	public final static String TAG_DIALOG_UNIQUE_LIST_NAME = "uniqueListName";
	public final static String TAG_DIALOG_EMPTY_LIST_NAME   = "emptyListName";
	public final static String TAG_DIALOG_ADD_TO_LIST      = "addToList";
	
	/**
	 * Returned by getInstance; the fragments that showDialog creates are separate instances and
	 * never this one.
	 */
	static ListDialogFragment singleton = null;
	private int mDialogType;
	/**
	 * Set by the title step just before it shows the unique-name step, which uses it as its
	 * message.
	 */
	private static String mErrorMessage;
	private SQLiteDatabase mDb = null;
	  
	  /**
	   * Creates the shared instance on the first call and returns that same object on every later
	   * call; the caller still has to set its arguments.
	   */
	  public static ListDialogFragment getInstance() {
		  if(singleton == null) {
			  singleton = new ListDialogFragment();
		  }
		  return singleton;	  
	  }
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      // Used here only for the existing-lists query; the writes in this class go through
	      // DatabaseHelper methods.
	      mDb = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
	      
	      // Requires an argument bundle; an instance shown without one fails here, before any
	      // dialog is built.
	      mDialogType = getArguments().getInt(ARG_DIALOG_TYPE);	      
	      mAddToListName = getArguments().getString("searchIntoListName");
	      
	      // Only a step that receives a title (the icon step from showDialog, or an edit started
	      // elsewhere) overwrites the static title and type. Copying the type into mNewListType
	      // means pressing OK without tapping an icon keeps the current one.
	      String existingTitle = getArguments().getString(ARG_LIST_TITLE);
	      if(existingTitle != null) {
	    	  mExistingListTitle = getArguments().getString(ARG_LIST_TITLE);
	    	  mExistingListType  = getArguments().getInt(ARG_LIST_TYPE);
	    	  mNewListType = mExistingListType;	    	  
	      }
	      // Overwritten on every step from its arguments, becoming null if the key is absent. This
	      // is why showDialog forwards the ids to each next step.
	      mSelectedItemIds = (long[])getArguments().getSerializable(ARG_SELECTED_ITEMS);
	  }
	  
	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	      AlertDialog dialog = null;
	      // Runs whatever the dialog type: the add-items-to step tests its row count, and the
	      // existing-lists step shows its rows.
	      existingListCursor = mDb.rawQuery("SELECT * FROM lists WHERE name != 'History' ORDER BY name ASC", null);

	      switch(mDialogType) {
	      case DIALOG_SET_LIST_TITLE:
	    	  dialog = createDialogSetListTitle();
	    	  break;
	      case DIALOG_SET_LIST_ICON:
	    	  dialog = createDialogSetListIcon();
	    	  break;
	      case DIALOG_EXISTING_LISTS:
	    	  dialog = createDialogExistingLists();
	    	  break;
	      case DIALOG_ADD_ITEMS_TO:
	    	  dialog = createDialogAddItemsTo();
	    	  break;
	      case DIALOG_UNIQUE_LIST_NAME:
	    	  dialog = createDialogUniqueListName();
	    	  break;
	      case DIALOG_EMPTY_LIST_NAME:
	    	  dialog = createDialogEmptyListName();
	    	  break;
	      case DIALOG_ADD_TO_LIST:
	    	  dialog = createDialogAddToList();
	    	  break;
	      }
	      return dialog;		
	  }

	  @Override
	  public void onDestroy() {
	      super.onDestroy();
	      if (mAddListCursor != null)
			  mAddListCursor.close();	      
		  if (existingListCursor != null)
			  existingListCursor.close();
	  }
	  
	  /**
	   * Lists every non-History list; tapping one adds the selected items to it and opens that
	   * list.
	   */
	  private AlertDialog createDialogExistingLists() {
		  existingListCursor.requery();
		  return new AlertDialog.Builder(getActivity())
		  .setTitle(R.string.add_to_existing_list)
		  .setCursor(existingListCursor, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    		existingListCursor.moveToPosition(which);
				        String name = existingListCursor.getString(existingListCursor.getColumnIndex("name"));
				        // The items are added before ListActivity starts, so the opened list
				        // already shows them.
				        DatabaseHelper.getInstance(getActivity()).addItemsToList(null, mSelectedItemIds, name, true);
						Intent newListIntent = new Intent(getActivity(), ListActivity.class);
						newListIntent.putExtra("list_name", name);
						startActivity(newListIntent);
				        // clear any selected items (probably coming from home screen)
						if(getActivity().getClass().equals(HomeActivity.class)) {
							if(((HomeActivity) getActivity()).getActionMode() != null) {
								((HomeActivity) getActivity()).getActionMode().finish();
					        }
						}						
			    }   
		  }, "name").create();
	}

	/**
	 * Shows the duplicate-name message built by the title step; OK reopens the title step as a new
	 * fragment.
	 */
	private AlertDialog createDialogUniqueListName() {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.unique_list_names_only)
			.setMessage(mErrorMessage)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
					// The reopened title field is prefilled only from mExistingListTitle, so a
					// rejected new name is not shown again.
					showDialog(TAG_DIALOG_SET_LIST_TITLE);
	            }
	        })
		  .create();
	}

	/**
	 * Shown when the title is blank; OK goes back to the title step in the same way as the
	 * duplicate-name step.
	 */
	private AlertDialog createDialogEmptyListName() {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.empty_list_name)
			.setMessage(R.string.empty_list_name_desc)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
					showDialog(TAG_DIALOG_SET_LIST_TITLE);
	            }
	        })
		  .create();
	}

	/**
	 * The first step: it asks for the list name, prefilled when editing, and validates it before
	 * moving on to the icon step.
	 */
	private AlertDialog createDialogSetListTitle() {
		LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.create_list_title_dialog, null);
        
        int dialogTitleResId;

        View titleView = View.inflate(getActivity(), R.layout.dialog_title_layout, null);
        TextView dialogTitle = (TextView) titleView.findViewById(R.id.title);
        dialogTitle.setText(R.string.edit_list_dialog_title);

        dialogTitleResId = R.string.edit_list_dialog_title;
    	// With no existing title the header reads "create" instead of "edit", which overrides the
    	// text set just above.
    	if(mExistingListTitle == null || mExistingListTitle.length() == 0) {
            dialogTitleResId = R.string.list_create;
    	}
        dialogTitle.setText(dialogTitleResId);
		final EditText listTitle = (EditText)textEntryView.findViewById(R.id.list_title);
        listTitle.setText(mExistingListTitle);
        
        // OK and the keyboard's Done key apply the same checks. A blank name goes to the
        // empty-name step. A name equal to the current title, or one not yet in the database, goes
        // to the icon step. Anything else goes to the unique-name step.
        final AlertDialog listTitleDialog = new AlertDialog.Builder(getActivity())
            .setCustomTitle(titleView)
            .setView(textEntryView)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	mNewListTitle = listTitle.getText().toString();
                	// getText().toString() is never null, and trim makes "   " count as empty.
                	if(mNewListTitle == null || mNewListTitle.trim().length() == 0) {
                		showDialog(TAG_DIALOG_EMPTY_LIST_NAME);
                	} else if (mNewListTitle.equals(mExistingListTitle) || 
                			!DatabaseHelper.getInstance(getActivity()).listExists(mNewListTitle)) {
                    	// The keyboard is hidden before the icon grid appears so it does not cover
                    	// it.
                    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(listTitle.getWindowToken(), 0);
                    	showDialog(TAG_DIALOG_SET_LIST_ICON);
                	}
					else {
						mErrorMessage = getResources().getString(R.string.unique_list_names_desc);
						// Puts the typed name into the resource's $list_name placeholder, so
						// "Gifts" produces a message naming Gifts.
						mErrorMessage = mErrorMessage.replace("$list_name", mNewListTitle);
						showDialog(TAG_DIALOG_UNIQUE_LIST_NAME);
					}
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Cancel clears the static edit state so a later create flow does not start as
                	// an edit of this list.
                	mExistingListTitle = null;
                	mExistingListType = 0;
                }
            })
            .create();

        listTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
	               // Only Done is handled; other actions return false so the EditText keeps its
	               // default behaviour.
	               if (actionId == EditorInfo.IME_ACTION_DONE) {  
	            	   mNewListTitle = listTitle.getText().toString();
	                   InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                   imm.hideSoftInputFromWindow(listTitle.getWindowToken(), 0);
	                   // dismiss() runs neither the Cancel button's handler nor onCancel, so the
	                   // existing title and type survive into the icon dialog.
	                   listTitleDialog.dismiss();
	                	if(mNewListTitle == null || mNewListTitle.trim().length() == 0) {
	                		showDialog(TAG_DIALOG_EMPTY_LIST_NAME);
	                	} else if (mNewListTitle.equals(mExistingListTitle) || 
	                			!DatabaseHelper.getInstance(getActivity()).listExists(mNewListTitle)) {
	                    	showDialog(TAG_DIALOG_SET_LIST_ICON);
	                	}
						else {
							mErrorMessage = getResources().getString(R.string.unique_list_names_desc);
							mErrorMessage = mErrorMessage.replace("$list_name", mNewListTitle);
							showDialog(TAG_DIALOG_UNIQUE_LIST_NAME);
						}
	                   // Returning true consumes the Done action after the dialog has been
	                   // dismissed and the next step shown.
	                   return true;  
	               }  
	               return false;  
            }  
        }); 
        
        listTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Asks for the soft keyboard whenever the title field gains focus, so it is
					// open for typing.
					listTitleDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		});
        
        return listTitleDialog;
	  }

	  /**
	   * The second step: a grid of icons whose tapped position becomes the list type, followed by
	   * a save on OK.
	   */
	  private AlertDialog createDialogSetListIcon() {
		  LayoutInflater listIconFactory =  LayoutInflater.from(getActivity());
		  GridView iconView = (GridView) listIconFactory.inflate(R.layout.create_list_icon_dialog, null);
		  // The adapter receives the existing type, which is 0 when creating a list.
		  iconView.setAdapter(new ListImageAdapter(getActivity(), listIconFactory, mExistingListType));
		  iconView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
				// The tapped cell turns gray and every other child currently in the grid turns
				// white, so one highlight shows at a time.
				mNewListType = position;
				v.setBackgroundColor(Color.GRAY);

				for (int i = 0; i < parent.getChildCount(); i++) {
					if (parent.getChildAt(i) != v) 
						parent.getChildAt(i).setBackgroundColor(Color.WHITE);
				}
			}
		  });        	
		  
		  // OK saves to the database, and then both buttons reset the shared static state.
		  return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.create_list_icon_title)
            .setView(iconView)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// With no existing title a row is inserted with the typed name and chosen
                	// type, any selected items are added, and the new list is opened.
                	if(mExistingListTitle == null || mExistingListTitle.length() == 0) {
                		ContentValues cv = new ContentValues();
                		cv.put("name", mNewListTitle);
                		cv.put("type", mNewListType);
                		DatabaseHelper.getInstance(getActivity()).insertList(cv);
                		
               		    // Null when the flow came from creating a list with no items picked.
               		    if (mSelectedItemIds != null)
               		    	DatabaseHelper.getInstance(getActivity()).addItemsToList(null, mSelectedItemIds, mNewListTitle, true);

                		Intent newListIntent = new Intent(getActivity(), ListActivity.class);
                		newListIntent.putExtra("list_name", mNewListTitle);
                		startActivity(newListIntent);
                	}
                	else {
                		// Renames and retypes the list under its old title; a ListsFragment target
                		// is requeried so its rows show the change.
                		DatabaseHelper.getInstance(getActivity()).editList(mExistingListTitle, mNewListTitle, mNewListType);
                		if (getTargetFragment() instanceof ListsFragment) {
                			((ListsFragment) getTargetFragment()).requery();
                		}
                	}
                	
                    // Reset after both branches so the next flow starts from a clean create state;
                    // the title resets to "" rather than null.
                    mExistingListTitle = null;
                	mExistingListType = 0;
                	mNewListTitle = "";
                	mNewListType = 0;
                	mSelectedItemIds = null;
                	
					// clear any selected items (probably coming from home screen)
					if(getActivity().getClass().equals(HomeActivity.class)) {
						if(((HomeActivity) getActivity()).getActionMode() != null) {
							((HomeActivity) getActivity()).getActionMode().finish();
				        }
					}
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Discards the title and icon without saving and clears the same static state as
                // OK.
                public void onClick(DialogInterface dialog, int whichButton) {
                	mExistingListTitle = null;
                	mExistingListType = 0;
                	mNewListTitle = "";
                	mNewListType = 0;
                	mSelectedItemIds = null;
                }
            })
            .create();
	}

	  /**
	   * Unlike the Cancel buttons, this keeps mSelectedItemIds and mNewListTitle, because it
	   * clears only the existing title and type.
	   */
	  @Override
	  public void onCancel(DialogInterface dialog) {
		  super.onCancel(dialog);
		  // Closing any step of the flow with the back key ends it, so the edit state is cleared.
		  if (mDialogType == DIALOG_SET_LIST_TITLE || mDialogType == DIALOG_SET_LIST_ICON
				  || mDialogType == DIALOG_EMPTY_LIST_NAME || mDialogType == DIALOG_UNIQUE_LIST_NAME) {
			  mExistingListTitle = null;
			  mExistingListType = 0;
		  }
	  }

	  /**
	   * Runs on every dismissal of the icon step, including OK and Cancel, and tells the host
	   * activity about it.
	   */
	  @Override
	  public void onDismiss(DialogInterface dialog) {
		  super.onDismiss(dialog);
		  	
		  // Skipped once the fragment is detached; while attached, the host activity must
		  // implement ListDialogFragmentListener or the cast fails.
		  if (getActivity() != null) {
				if (mDialogType == DIALOG_SET_LIST_ICON) {
					((ListDialogFragmentListener) getActivity())
							.onIconDialogDismiss();
				}
		  }
	  }

	/**
	 * Offers a new list, plus an existing list when any non-History list exists. Row 0 opens the
	 * title step, and row 1 opens the existing-lists step.
	 */
	private AlertDialog createDialogAddItemsTo() {
		View titleView = View.inflate(getActivity(), R.layout.dialog_title_layout, null);
        TextView dialogTitle = (TextView) titleView.findViewById(R.id.title);
        dialogTitle.setText(R.string.add_to_list);
		
        CharSequence[] noListItems = {getResources().getString(R.string.add_to_new_list_dialog_title)};
		CharSequence[] items = {getResources().getString(R.string.add_to_new_list_dialog_title), getResources().getString(R.string.add_to_existing_list)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(titleView);        

        // The cursor was opened in onCreateDialog just before this builder ran, so its count is
        // the current number of lists.
        if (existingListCursor.getCount() > 0) {
        	 builder.setItems(items, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
    	            switch (which){
    	            case 0:
    				      showDialog(TAG_DIALOG_SET_LIST_TITLE);
    	                break;
    	            case 1:
      				    showDialog(TAG_DIALOG_EXISTING_LISTS);
    	            }
    	        }
    	    });
        }
        else {
       	 	builder.setItems(noListItems, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
    	            switch (which){
    	            case 0:
    				    showDialog(TAG_DIALOG_SET_LIST_TITLE);
    	                break;
    	            }
    	        }
    	    });       	
        }
        return builder.create();	
	}
	
 	/**
 	 * Offers ways to add items to the list named by mAddToListName; the host must be a
 	 * ListActivity because every choice casts to it.
 	 */
 	private AlertDialog createDialogAddToList() {
		View titleView = View.inflate(getActivity(), R.layout.dialog_title_layout, null);
        TextView dialogTitle = (TextView) titleView.findViewById(R.id.title);
        dialogTitle.setText(R.string.add_to_list);
        
 	    // With history the rows are 0 history, 1 scan and 2 search; without history the indexes
 	    // shift to 0 scan and 1 search.
 	    CharSequence[] items = {getResources().getString(R.string.scanned_history), getResources().getString(R.string.scan_an_item), getResources().getString(R.string.manual_search)};
 	    CharSequence[] noHistoryItems = {getResources().getString(R.string.scan_an_item), getResources().getString(R.string.manual_search)};
 	    
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(titleView);
        
        // Closes a cursor left by an earlier build of this dialog before it is replaced.
        if( mAddListCursor != null && !mAddListCursor.isClosed() )
        	mAddListCursor.close();
        mAddListCursor = DatabaseHelper.getInstance(getActivity()).getAddFromHistoryListCursor(mAddToListName);
        // The history entry is offered only if the cursor has at least one row.
        if(mAddListCursor.moveToFirst()) {
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		        	// One event object per listener, whose eventType is overwritten on each tap
		        	// before it is sent.
		        	TrackingUtils.TrackingEvent event = (new TrackingUtils(getActivity())).new TrackingEvent();
		        	
		        	public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            	case 0:
		            		event.eventType = "ANDR.TAPPED_ADD_ITEM_HISTORY";
		            		TrackingService.trackEvent(event);
		            		((ListActivity) getActivity()).showHistoryFragment();
		            		dialog.dismiss();
		            		break;
			            case 1:
			            	event.eventType = "ANDR.TAPPED_ADD_ITEM_SCAN";
		            		TrackingService.trackEvent(event);
			            	((ListActivity) getActivity()).startScanIntoList();
			            	dialog.dismiss();
			            break;
			            case 2:
			            	event.eventType = "ANDR.TAPPED_ADD_ITEM_SEARCH";
		            		TrackingService.trackEvent(event);
			            	((ListActivity) getActivity()).startSearchActivity();
			            	dialog.dismiss();
		                break;
		            }
		          }
		        });
        }
        else {
        	// In this branch the taps send no tracking events.
        	builder.setItems(noHistoryItems, new DialogInterface.OnClickListener() {		        	
		        	public void onClick(DialogInterface dialog, int which) {
		            switch (which){
			            case 0:
			            	((ListActivity) getActivity()).startScanIntoList();
			            	break;
			            case 1:
			            	((ListActivity) getActivity()).startSearchActivity();
		                break;
		            }
		          }
        	});  
        }

        return builder.create();	
	}
	
	/**
	 * Maps a tag to a new instance of the matching subclass and puts the dialog type and selected
	 * ids into its bundle. The icon step also gets the existing title and type so its onCreate
	 * restores them. An unknown tag shows nothing.
	 */
	private void showDialog(String dialogName) {
		if(dialogName.equals(TAG_DIALOG_ADD_ITEMS_TO)) {
			SherlockDialogFragment addItemsToListDialogFragment = AddItemsToListDialogFragment.newInstance();
			Bundle optionalArguments = new Bundle();
    		optionalArguments.putInt(ListDialogFragment.ARG_DIALOG_TYPE, ListDialogFragment.DIALOG_ADD_ITEMS_TO);
    		optionalArguments.putSerializable(ListDialogFragment.ARG_SELECTED_ITEMS, mSelectedItemIds);
			addItemsToListDialogFragment.setArguments(optionalArguments);
			addItemsToListDialogFragment.show(getFragmentManager(), dialogName);		
		}
		else if(dialogName.equals(TAG_DIALOG_SET_LIST_TITLE)) {
			SherlockDialogFragment setListTitleDialogFragment = SetListTitleDialogFragment.newInstance();	
			Bundle optionalArguments = new Bundle();
    		optionalArguments.putInt(ListDialogFragment.ARG_DIALOG_TYPE, ListDialogFragment.DIALOG_SET_LIST_TITLE);
    		optionalArguments.putSerializable(ListDialogFragment.ARG_SELECTED_ITEMS, mSelectedItemIds);
    		setListTitleDialogFragment.setArguments(optionalArguments);
    		// The target fragment is passed along the title, icon, empty-name and unique-name
    		// steps, so the icon step's OK can still requery a ListsFragment.
    		setListTitleDialogFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
    		setListTitleDialogFragment.show(getFragmentManager(), dialogName);			
		}
		else if(dialogName.equals(TAG_DIALOG_SET_LIST_ICON)) {
			SherlockDialogFragment setListIconDialogFragment = SetListIconDialogFragment.newInstance();		
			Bundle optionalArguments = new Bundle();
    		optionalArguments.putInt(ListDialogFragment.ARG_DIALOG_TYPE, ListDialogFragment.DIALOG_SET_LIST_ICON);
    		optionalArguments.putString(ListDialogFragment.ARG_LIST_TITLE, mExistingListTitle);
    		optionalArguments.putInt(ListDialogFragment.ARG_LIST_TYPE, mExistingListType);
    		optionalArguments.putSerializable(ListDialogFragment.ARG_SELECTED_ITEMS, mSelectedItemIds);
    		setListIconDialogFragment.setArguments(optionalArguments);
    		setListIconDialogFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
    		setListIconDialogFragment.show(getFragmentManager(), dialogName);
		}
		else if(dialogName.equals(TAG_DIALOG_EXISTING_LISTS)) {
			SherlockDialogFragment existingListsDialogFragment = ExistingListsDialogFragment.newInstance();
			Bundle optionalArguments = new Bundle();
    		optionalArguments.putInt(ListDialogFragment.ARG_DIALOG_TYPE, ListDialogFragment.DIALOG_EXISTING_LISTS);
    		optionalArguments.putSerializable(ListDialogFragment.ARG_SELECTED_ITEMS, mSelectedItemIds);
			existingListsDialogFragment.setArguments(optionalArguments);
			existingListsDialogFragment.show(getFragmentManager(), dialogName);			
		}
		else if(dialogName.equals(TAG_DIALOG_EMPTY_LIST_NAME)) {
			SherlockDialogFragment emptyListNameDialogFragment = EmptyListNameDialogFragment.newInstance();
			Bundle optionalArguments = new Bundle();
    		optionalArguments.putInt(ListDialogFragment.ARG_DIALOG_TYPE, ListDialogFragment.DIALOG_EMPTY_LIST_NAME);
    		optionalArguments.putSerializable(ListDialogFragment.ARG_SELECTED_ITEMS, mSelectedItemIds);
			emptyListNameDialogFragment.setArguments(optionalArguments);
			emptyListNameDialogFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
			emptyListNameDialogFragment.show(getFragmentManager(), dialogName);
		}
		else if(dialogName.equals(TAG_DIALOG_UNIQUE_LIST_NAME)) {
			SherlockDialogFragment uniqueListNameDialogFragment = UniqueListNameDialogFragment.newInstance();
			Bundle optionalArguments = new Bundle();
    		optionalArguments.putInt(ListDialogFragment.ARG_DIALOG_TYPE, ListDialogFragment.DIALOG_UNIQUE_LIST_NAME);
    		optionalArguments.putSerializable(ListDialogFragment.ARG_SELECTED_ITEMS, mSelectedItemIds);
			uniqueListNameDialogFragment.setArguments(optionalArguments);
			uniqueListNameDialogFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
			uniqueListNameDialogFragment.show(getFragmentManager(), dialogName);
		}
	}
	
	/**
	 * An ArrayAdapter over a list it shares with its caller; setItems adds or removes a second
	 * entry in place.
	 */
	public static class AddToListDialogAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;
	          
		public AddToListDialogAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items); 
			this.items = items;
		}
		
		/**
		 * With existing lists, one entry becomes two by appending the label, for example ["New
		 * list"] becomes ["New list", label]. Without them, two entries become one by removing
		 * index 1. Any other size is left unchanged.
		 */
		public void setItems(boolean hasExistingLists, String addToListString) {
			// add or remove existing lists to dialog
			if (hasExistingLists) {
				if (items.size() == 1)
					items.add(addToListString);
			}
			else {
				if (items.size() == 2)
					items.remove(1);
			}
		}
		
		@Override
		public String getItem(int i) {
			// Reads from the same list given to the ArrayAdapter constructor, so the changes made
			// by setItems show up here.
			return items.get(i);
		}
	}
	
	/**
	 * Each step subclass only gives its step its own class; newInstance returns an instance
	 * without arguments, and showDialog sets them.
	 */
	public static class SetListTitleDialogFragment extends ListDialogFragment {
	    public static ListDialogFragment.SetListTitleDialogFragment newInstance() {
	    	ListDialogFragment.SetListTitleDialogFragment f = new ListDialogFragment.SetListTitleDialogFragment();
	        return f;
	    }
	}	
	
	public static class SetListIconDialogFragment extends ListDialogFragment {
	    public static ListDialogFragment.SetListIconDialogFragment newInstance() {
	    	ListDialogFragment.SetListIconDialogFragment f = new ListDialogFragment.SetListIconDialogFragment();
	        return f;
	    }
	}	
	
	public static class AddItemsToListDialogFragment extends ListDialogFragment {
	    public static ListDialogFragment.AddItemsToListDialogFragment newInstance() {
	    	ListDialogFragment.AddItemsToListDialogFragment f = new ListDialogFragment.AddItemsToListDialogFragment();
	        return f;
	    }
	}	
	
	public static class ExistingListsDialogFragment extends ListDialogFragment {
	    public static ListDialogFragment.ExistingListsDialogFragment newInstance() {
	    	ListDialogFragment.ExistingListsDialogFragment f = new ListDialogFragment.ExistingListsDialogFragment();
	        return f;
	    }
	}	

	public static class UniqueListNameDialogFragment extends ListDialogFragment {
	    public static ListDialogFragment.UniqueListNameDialogFragment newInstance() {
	    	ListDialogFragment.UniqueListNameDialogFragment f = new ListDialogFragment.UniqueListNameDialogFragment();
	        return f;
	    }
	}	

	public static class EmptyListNameDialogFragment extends ListDialogFragment {
	    public static ListDialogFragment.EmptyListNameDialogFragment newInstance() {
	    	ListDialogFragment.EmptyListNameDialogFragment f = new ListDialogFragment.EmptyListNameDialogFragment();
	        return f;
	    }
	}	

	/**
	 * Implemented by the host activity of the icon step; onDismiss calls it whenever that step
	 * closes.
	 */
	public interface ListDialogFragmentListener {
		public void onIconDialogDismiss();
	}
	
}
