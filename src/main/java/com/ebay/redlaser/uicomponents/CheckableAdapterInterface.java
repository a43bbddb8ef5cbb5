/*
 * The selection contract for list adapters used by multi-select action modes: switch checkbox
 * display, select or clear one position or all, and read the selection back as adapter positions
 * or database row ids.
 */
package com.ebay.redlaser.uicomponents;

public interface CheckableAdapterInterface {

	public void setCheckableMode(boolean b);
	
	public void selectAll();
	
	public void clearAll();
	
	public void selectItem(int position);
	
	public void clearItem(int position);
	
	public void toggleItem(int position);
	
	public int[] getSelectedPositions();
	
	public void setSelectedPositions(int[] selectedPositions);
	
	public long[] getSelectedRowIds();
	
	public int getSelectedCount();
	
	public boolean areAllItemsSelected();
	
	public boolean areAllItemsCleared();
}
