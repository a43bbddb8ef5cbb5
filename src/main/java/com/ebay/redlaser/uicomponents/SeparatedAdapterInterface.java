package com.ebay.redlaser.uicomponents;

import android.view.View;

/**
 * An interface for a list adapter that separates view sections with headers
 */
public interface SeparatedAdapterInterface {
	
	/**
	 * getItemViewType must return a value from 0 up to VIEW_TYPE_COUNT minus one, so new types
	 * need a larger count.
	 */
	int VIEW_TYPE_NORMAL = 0;
	int VIEW_TYPE_HEADER = 1;
	int VIEW_TYPE_COUNT = 2;
	
	/**
	 * Separator type meaning the list has no section headers.
	 */
	static final String SEPARATOR_TYPE_NONE = "none";
	
	/**
	 * Initiates the process of  
	 * calculating everything necessary
	 * section header indexing
	 */
	void calculateSectionHeaders();

	/**
	 * Returns the count of how many elements in a section.
	 * This excludes section separators.
	 */
	int getHeaderCount(int position);

	/**
	 * Binds a header view for a specific position
	 * 
	 * @param v
	 *            The view to bind
	 * @param position
	 *            The position of the view
	 */
	void bindHeaderView(View v, int position);
	
	/**
	 * Generates a view for a section header to use in a list
	 * 
	 * @return The view for the header
	 */
	View getHeaderView();

	/**
	 * Returns whether or not an item at a given position
	 * is a section header.
	 */
	boolean isSectionHeader(int position);
	
}
