package com.ebay.redlaser.tasks;

/**
 * Parameters of a product info call, with the barcode it is for.
 */
public class ProductTaskParameters extends NetworkTaskParameters {

	public String barcode;

	/** The barcode type, as the scanner names it */
	public String bType;

	/** Whether the history row written for the result updates the home tab */
	public boolean doUpdateHome = true;
}
