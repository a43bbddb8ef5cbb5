/*
 * Stand-in for the barcode-scanning SDK's set of barcode types to scan (the SDK itself cannot be
 * had): the type of BarcodeScanActivity.enabledTypes.
 */
package com.ebay.redlasersdk;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches for the barcode types the scanner reports. All are off until switched on. EAN-2 and
 * EAN-5 are the add-on codes printed beside an EAN/UPC code, reported as results of their own.
 */
public class BarcodeTypes {

	private boolean upce, ean2, ean5, ean8, ean13, qrCode, code128, code39, code93, dataMatrix, itf,
			rss14, sticky, codabar;

	public void setUpce(boolean on) { upce = on; }
	public void setEan2(boolean on) { ean2 = on; }
	public void setEan5(boolean on) { ean5 = on; }
	public void setEan8(boolean on) { ean8 = on; }
	public void setEan13(boolean on) { ean13 = on; }
	public void setQRCode(boolean on) { qrCode = on; }
	public void setCode128(boolean on) { code128 = on; }
	public void setCode39(boolean on) { code39 = on; }
	public void setCode93(boolean on) { code93 = on; }
	public void setDataMatrix(boolean on) { dataMatrix = on; }
	public void setITF(boolean on) { itf = on; }
	public void setRSS14(boolean on) { rss14 = on; }
	/** Kept as a flag only: the frame stand-in has nothing it changes. */
	public void setSticky(boolean on) { sticky = on; }
	public void setCodabar(boolean on) { codabar = on; }

	/**
	 * @return the zxing formats to look for. A UPC-A code is read as an EAN-13 with a leading 0.
	 */
	List<BarcodeFormat> formats() {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		if (ean13) formats.add(BarcodeFormat.EAN_13);
		if (upce) formats.add(BarcodeFormat.UPC_E);
		if (ean8) formats.add(BarcodeFormat.EAN_8);
		if (qrCode) formats.add(BarcodeFormat.QR_CODE);
		if (code128) formats.add(BarcodeFormat.CODE_128);
		if (code39) formats.add(BarcodeFormat.CODE_39);
		if (dataMatrix) formats.add(BarcodeFormat.DATA_MATRIX);
		if (itf) formats.add(BarcodeFormat.ITF);
		if (code93) formats.add(BarcodeFormat.CODE_93);
		if (rss14) formats.add(BarcodeFormat.RSS_14);
		if (codabar) formats.add(BarcodeFormat.CODABAR);
		return formats;
	}

	/**
	 * @return whether the add-on code of the given length (2 or 5 digits) is to be reported
	 */
	boolean isExtensionEnabled(int length) {
		return (length == 2 && ean2) || (length == 5 && ean5);
	}
}
