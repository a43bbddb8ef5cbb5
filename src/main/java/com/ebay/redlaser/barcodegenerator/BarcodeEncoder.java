package com.ebay.redlaser.barcodegenerator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.ebay.redlaser.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws the ENCODE_DATA extra of an encode intent as a barcode of one format, black bars on
 * white, and hands the bitmap to a handler as R.id.encode_succeeded. Data the format cannot
 * encode throws IllegalArgumentException.
 */
public abstract class BarcodeEncoder {

	private final String mContents;
	private final BarcodeFormat mFormat;

	protected BarcodeEncoder(Activity activity, Intent intent, BarcodeFormat format) {
		mContents = intent.getStringExtra("ENCODE_DATA");
		mFormat = format;
		if (mContents == null || mContents.length() == 0) {
			throw new IllegalArgumentException("No data to encode");
		}
	}

	/**
	 * Encodes at the given pixel size on the calling thread and sends the bitmap to handler.
	 */
	public void requestBarcode(Handler handler, int width, int height) {
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(mContents, mFormat, width, height);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}

		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		int[] pixels = new int[matrixWidth * matrixHeight];
		for (int y = 0; y < matrixHeight; y++) {
			for (int x = 0; x < matrixWidth; x++) {
				pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);

		Message.obtain(handler, R.id.encode_succeeded, bitmap).sendToTarget();
	}
}
