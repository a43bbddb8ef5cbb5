/*
 * Stand-in for the barcode-scanning SDK's BarcodeScanActivity (the SDK and its camera cannot be
 * had). Instead of a camera it reads its frames from the image files of a folder named by the
 * system property "scanner.frames.dir" (e.g. -Dscanner.frames.dir=/sdcard/frames, or
 * System.setProperty in a test), one file every 0.2 s in file-name order, starting again at the
 * first after the last. Each frame is decoded with zxing in the formats switched on in
 * enabledTypes. Without that folder the scan does not start and onError is called.
 */
package com.ebay.redlasersdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A scanning screen. While it is resumed it reads a frame about every 0.2 s and reports on each
 * through {@link #onScanStatusUpdate(Map)}, with the keys:
 * <ul>
 * <li>"FoundBarcodes": HashSet of every {@link BarcodeResult} read since the screen was created;
 * <li>"NewFoundBarcodes": HashSet of those read for the first time in this frame (maybe empty);
 * <li>"Guidance": Integer 2 when the frame shows something like a barcode that could not be read,
 * else 1 once nothing has been read for 3 s; absent otherwise;
 * <li>"PartialBarcode": with Guidance 2, a BarcodeResult for it, with no text read yet and type 0.
 * </ul>
 */
public abstract class BarcodeScanActivity extends Activity {

	/** The system property naming the folder of frame images. */
	public static final String FRAMES_DIR_PROPERTY = "scanner.frames.dir";

	/** Error code given to {@link #onError(int)} when there is no folder of frames. */
	public static final int ERROR_NO_CAMERA = 1;

	private static final long FRAME_INTERVAL_MS = 200;

	/** 15 frames of 0.2 s without a read before guidance level 1 is given. */
	private static final int FRAMES_BEFORE_GUIDANCE = 15;

	/** The barcode types to report; the subclass switches them on in its onCreate. */
	protected BarcodeTypes enabledTypes = new BarcodeTypes();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final HashSet<BarcodeResult> mFoundBarcodes = new HashSet<BarcodeResult>();

	private File mFramesDir;
	private int mNextFrame = 0;
	private int mFramesWithoutRead = 0;
	private boolean mScanning = false;
	private boolean mTorch = false;

	private final Runnable mFrameTask = new Runnable() {
		@Override
		public void run() {
			if (mScanning && !isFinishing()) {
				scanNextFrame();
				mHandler.postDelayed(this, FRAME_INTERVAL_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("orientationPortrait".equals(getOrientationSetting())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		String dir = System.getProperty(FRAMES_DIR_PROPERTY);
		mFramesDir = dir == null ? null : new File(dir);
		if (mFramesDir == null || !mFramesDir.isDirectory()) {
			onError(ERROR_NO_CAMERA);
			return;
		}
		mScanning = true;
		mHandler.postDelayed(mFrameTask, FRAME_INTERVAL_MS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mScanning = false;
		mHandler.removeCallbacks(mFrameTask);
	}

	/* SCAN CALLBACKS, for the subclass */

	/**
	 * Called when the camera cannot be used.
	 */
	protected void onError(int error) {
	}

	/**
	 * Called for every frame with the scan status; see the class comment for its keys.
	 */
	protected void onScanStatusUpdate(Map<String, Object> scanStatus) {
	}

	/**
	 * @return "orientationPortrait" for a portrait screen, anything else for landscape
	 */
	public abstract String getOrientationSetting();

	/**
	 * Called by the subclass when it is done with the barcodes read.
	 */
	protected abstract void doneScanning();

	/* TORCH: a flag only, as the frames come from files */

	public boolean isTorchAvailable() {
		return true;
	}

	public boolean getTorch() {
		return mTorch;
	}

	public void setTorch(boolean on) {
		mTorch = on;
	}

	/**
	 * Reads the next frame file, if any, and reports on it.
	 */
	private void scanNextFrame() {
		File[] frames = mFramesDir.listFiles();
		if (frames == null || frames.length == 0) {
			return;
		}
		Arrays.sort(frames);
		File frame = frames[mNextFrame % frames.length];
		mNextFrame = (mNextFrame + 1) % frames.length;

		// Read through a stream of our own: decodeFile's own closing fails under Robolectric on
		// Java 17 unless java.io is opened to it.
		Bitmap bitmap = null;
		try {
			FileInputStream in = new FileInputStream(frame);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// an unreadable file is no frame
		}
		if (bitmap == null) {
			return; // not an image
		}

		final boolean[] seen = new boolean[1];
		HashSet<BarcodeResult> newFound = new HashSet<BarcodeResult>();
		boolean read = false;
		for (Result result : decode(bitmap, seen)) {
			read = true;
			addResult(newFound, result.getText(), codeOf(result.getBarcodeFormat()));
			Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
			Object extension = metadata == null ? null : metadata.get(ResultMetadataType.UPC_EAN_EXTENSION);
			if (extension != null && enabledTypes.isExtensionEnabled(extension.toString().length())) {
				addResult(newFound, extension.toString(), extension.toString().length() == 2 ? 8192 : 4096);
			}
		}
		mFramesWithoutRead = read ? 0 : mFramesWithoutRead + 1;

		Map<String, Object> status = new HashMap<String, Object>();
		status.put("FoundBarcodes", new HashSet<BarcodeResult>(mFoundBarcodes));
		status.put("NewFoundBarcodes", newFound);
		if (!read && seen[0]) {
			status.put("Guidance", Integer.valueOf(2));
			BarcodeResult partial = new BarcodeResult();
			partial.barcodeString = "";
			status.put("PartialBarcode", partial);
		}
		else if (mFramesWithoutRead >= FRAMES_BEFORE_GUIDANCE) {
			status.put("Guidance", Integer.valueOf(1));
		}
		onScanStatusUpdate(status);
	}

	private void addResult(HashSet<BarcodeResult> newFound, String text, int type) {
		BarcodeResult barcode = new BarcodeResult();
		barcode.barcodeString = text;
		barcode.barcodeType = type;
		if (mFoundBarcodes.add(barcode)) {
			newFound.add(barcode);
		}
	}

	/**
	 * Decodes every barcode of an enabled format in the bitmap; seen[0] is set when zxing found
	 * points of a barcode, read or not.
	 */
	private Result[] decode(Bitmap bitmap, final boolean[] seen) {
		List<BarcodeFormat> formats = enabledTypes.formats();
		if (formats.isEmpty()) {
			return new Result[0];
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				seen[0] = true;
			}
		});
		try {
			return new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
		} catch (NotFoundException e) {
			return new Result[0];
		}
	}

	/**
	 * @return the SDK's type code of a zxing format
	 */
	private static int codeOf(BarcodeFormat format) {
		switch (format) {
			case EAN_13: return 1;
			case UPC_E: return 2;
			case EAN_8: return 4;
			case QR_CODE: return 16;
			case CODE_128: return 32;
			case CODE_39: return 64;
			case DATA_MATRIX: return 128;
			case ITF: return 256;
			case CODE_93: return 512;
			case RSS_14: return 1024;
			case CODABAR: return 2048;
			default: return 0;
		}
	}
}
