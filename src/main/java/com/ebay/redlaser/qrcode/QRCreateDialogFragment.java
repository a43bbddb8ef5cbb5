/*
 * Offers a dialog that lists the four kinds of QR code the user can create, and starts the
 * matching builder activity when one is tapped. newInstance gives a fragment with no arguments,
 * and onCreateDialog builds the list each time the dialog is created.
 */
package com.ebay.redlaser.qrcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ebay.redlaser.R;

public class QRCreateDialogFragment extends SherlockDialogFragment {
	
	/**
	 * Takes no arguments and puts nothing in a Bundle, so the dialog looks the same every time it
	 * is shown.
	 */
	public static QRCreateDialogFragment newInstance() {
		
		QRCreateDialogFragment f = new QRCreateDialogFragment();
		
        return f;
        
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The order of this array sets the click indexes, so it must stay in step with the switch
		// cases below.
		CharSequence[] items = {getResources().getText(R.string.qr_create_contact), 
				getResources().getText(R.string.qr_create_personal),
				getResources().getText(R.string.qr_create_text),
				getResources().getText(R.string.qr_create_url)};
        
        // Inflating with a null root is allowed here because the builder attaches the view as the
        // dialog's title.
        View titleView = View.inflate(QRCreateDialogFragment.this.getActivity(), R.layout.dialog_title_layout, null);
        TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(R.string.qr_code_builder_dialog_title);
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(QRCreateDialogFragment.this.getActivity());
    	
    	builder.setCustomTitle(titleView)
               .setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int item) {
					
					// determine which menu item was pressed
					Intent qrIntent = null;
					// The item index is the row's position in items, for example 2 for the text
					// builder.
					switch (item) {
					case 0: // contact builder
						qrIntent = new Intent(QRCreateDialogFragment.this.getActivity(), QRContactBuilderActivity.class);
					    break;
					case 1: // personal information builder
				        qrIntent = new Intent(QRCreateDialogFragment.this.getActivity(), QRPersonalBuilderActivity.class);
						break;
					case 2: // text builder
						qrIntent = new Intent(QRCreateDialogFragment.this.getActivity(), QRTextBuilderActivity.class);
						break;
					case 3: // URL/Weblink builder
						qrIntent = new Intent(QRCreateDialogFragment.this.getActivity(), QRURLBuilderActivity.class);
						break;
					}
					
					// Launches from the fragment, so it needs the host activity that getActivity
					// returns.
					QRCreateDialogFragment.this.startActivity(qrIntent);
				}
			});
			AlertDialog alert = builder.create();
            
    	return alert;
    }
}
