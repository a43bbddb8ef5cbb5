package com.ebay.redlaser.tasks;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the image at params.url. The result is the decoded Bitmap, or null when the download
 * or the decoding fails.
 */
public class DownloadImageTask extends AbstractNetworkAsyncTask {

	public DownloadImageTask(Context context) {
		super(context);
	}

	@Override
	protected Object doInBackground(NetworkTaskParameters... params) {
		// The image is read as bytes, not as text
		params[0].doReturnStreamFromNetwork = true;
		return super.doInBackground(params);
	}

	@Override
	protected Object parseResponse(Object response) throws IOException {
		InputStream in = (InputStream) response;
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
