package com.ebay.redlaser.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ebay.redlaser.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows a QR code made from the intent's ENCODE_DATA (action com.ebay.redlaser.ENCODE), with
 * ENCODE_DISPLAY_DATA (or the data itself) as its text below. The callers send ENCODE_TYPE
 * TEXT_TYPE: the data is encoded as it is.
 */
public class QRCodeEncodeActivity extends SherlockActivity
{
    private static final String TAG = "QRCodeEncodeActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_encode);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.qr_code_title);

        Intent intent = getIntent();
        String data = intent.getStringExtra("ENCODE_DATA");
        String displayData = intent.getStringExtra("ENCODE_DISPLAY_DATA");

        // The code fills 7/8 of the screen's shorter side.
        Display display = getWindowManager().getDefaultDisplay();
        int size = Math.min(display.getWidth(), display.getHeight()) * 7 / 8;

        try
        {
            ((ImageView) findViewById(R.id.qr_code_image)).setImageBitmap(encodeAsBitmap(data, size));
        }
        catch (WriterException e)
        {
            Log.e(TAG, "could not encode " + data, e);
        }
        ((TextView) findViewById(R.id.qr_code_contents)).setText(displayData != null ? displayData : data);
    }

    /**
     * Draws the QR code of contents as a black on white square bitmap of the given size. Text
     * beyond ISO-8859-1 is encoded as UTF-8.
     */
    static Bitmap encodeAsBitmap(String contents, int size) throws WriterException
    {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        for (int i = 0; i < contents.length(); i++)
        {
            if (contents.charAt(i) > 0xFF)
            {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
