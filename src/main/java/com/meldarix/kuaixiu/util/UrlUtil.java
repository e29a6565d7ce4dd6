/*
 * Holds two static helpers with no shared state. shorten sends a fresh view-model request for the
 * system/short/url API and reports a ShortUrl answer through UrlResponse. createQRCode encodes
 * text with ZXing into a bit matrix, paints it pixel by pixel into a Bitmap, and overlays an
 * optional centred emblem.
 */
package com.meldarix.kuaixiu.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.http.request.Request;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Share-link helpers: shortening an address through the backend, and drawing an address as a QR
 * code with an emblem in the middle.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * Answer of shorten: the short address, or onFailure when it could not be had.
     */
    public interface UrlResponse {
        void onSuccess(String shortUrl);

        void onFailure();
    }

    /**
     * Asks the backend for a short address of url; onFailure when none comes back.
     */
    public static void shorten(String url, UrlResponse urlResponse) {
        // Each call uses its own Shortener, so requests share no view-model state.
        new Shortener().shorten(url, urlResponse);
    }

    /**
     * Encodes text as a size x size QR code, black on white, with high error correction so that
     * the emblem (drawn as it is, centred) leaves the code readable. emblem may be null.
     */
    public static Bitmap createQRCode(String text, int size, Bitmap emblem) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 is named so that non-ASCII text encodes predictably.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H lets the code survive the most covered area, which the emblem needs.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A margin of one module keeps the quiet zone small inside the requested size.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        // The bitmap follows the matrix's own width and height rather than size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // pixels is row-major: module (x, y) goes to y × width + x.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (emblem != null) {
            Canvas canvas = new Canvas(bitmap);
            // The emblem keeps its own size. With a 300 px code and a 60 px emblem, it sits at
            // (120, 120). An emblem larger than the code gets a negative offset and is clipped.
            float left = (width - emblem.getWidth()) / 2f;
            float top = (height - emblem.getHeight()) / 2f;
            canvas.drawBitmap(emblem, left, top, null);
        }
        return bitmap;
    }

    /**
     * Answer data of api/system/short/url.
     */
    private static class ShortUrl implements Serializable {
        public String url;

        public ShortUrl() {
        }
    }

    /**
     * Sends the request through the view-model machinery (base address, headers, answer codes).
     */
    private static class Shortener extends ViewModelBase {

        void shorten(String longUrl, final UrlResponse urlResponse) {
            execute(new Request(urlApi("system/short/url"))
                    .addUrlParam("url", longUrl), new HttpResultHandler() {
                @Override
                protected void onSuccess(ApiResult apiResult) {
                    ShortUrl shortUrl = apiResult.getModel(ShortUrl.class);
                    // A success with no model, or with an empty url, is reported as a failure, so
                    // onSuccess always gets text.
                    if (shortUrl == null || TextUtils.isEmpty(shortUrl.url)) {
                        urlResponse.onFailure();
                        return;
                    }
                    urlResponse.onSuccess(shortUrl.url);
                }

                @Override
                protected void onFailure(int failureCode) {
                    urlResponse.onFailure();
                }
            });
        }
    }
}
