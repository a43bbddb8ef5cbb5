package com.ebay.redlaser.utils;

import android.content.DialogInterface;

/**
 * Runs a Command when a dialog button is clicked.
 */
public class CommandWrapper implements DialogInterface.OnClickListener {

	private Command mCommand;

	public CommandWrapper(Command command) {
		mCommand = command;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mCommand.execute();
	}
}
