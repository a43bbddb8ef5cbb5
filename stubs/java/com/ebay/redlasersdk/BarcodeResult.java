/*
 * Stand-in for the barcode-scanning SDK's BarcodeResult (the SDK itself cannot be had): one
 * barcode read by the scanner, as the app's code uses it.
 */
package com.ebay.redlasersdk;

/**
 * A barcode read by the scanner: its text and its type code. Two results are equal when both the
 * text and the type are equal, so a set of results holds each barcode once.
 */
public class BarcodeResult {

	/** The barcode's text, e.g. the 13 digits of an EAN-13. */
	public String barcodeString;

	/**
	 * The type code: 1 EAN-13, 2 UPC-E, 4 EAN-8, 16 QR Code, 32 Code 128, 64 Code 39,
	 * 128 DataMatrix, 256 ITF, 512 CODE 93, 1024 RSS-14, 2048 Codabar, 4096 EAN-5, 8192 EAN-2.
	 */
	public int barcodeType;

	/**
	 * @return the display name of {@link #barcodeType}, or "NONE" for an unknown code
	 */
	public String getBarcodeType() {
		switch (barcodeType) {
			case 1: return "EAN-13";
			case 2: return "UPC-E";
			case 4: return "EAN-8";
			case 16: return "QR Code";
			case 32: return "Code 128";
			case 64: return "Code 39";
			case 128: return "DataMatrix";
			case 256: return "ITF";
			case 512: return "CODE 93";
			case 1024: return "RSS-14";
			case 2048: return "Codabar";
			case 4096: return "EAN-5";
			case 8192: return "EAN-2";
			default: return "NONE";
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BarcodeResult)) {
			return false;
		}
		BarcodeResult other = (BarcodeResult) o;
		return barcodeType == other.barcodeType
				&& (barcodeString == null ? other.barcodeString == null : barcodeString.equals(other.barcodeString));
	}

	@Override
	public int hashCode() {
		return 31 * barcodeType + (barcodeString == null ? 0 : barcodeString.hashCode());
	}
}
