/*
 * Callbacks reporting the creation, destruction or update of an action mode, identified by its
 * name.
 */
package com.ebay.redlaser.uicomponents;

public interface ActionModeListener {
	
	public void onActionModeCreate(String actionModeName);
	public void onActionModeDestroy(String actionModeName);
	public void onActionModeUpdate(String actionModeName);
	
}
