/*
 * Handles picture files: turning a picture Uri into a readable path, shrinking a picture for
 * upload and writing bitmaps as JPEG. Files it creates go into the cache directory with a
 * millisecond timestamp in the name. Each method reports failure by returning null instead of
 * throwing. getRealPathFromURI and compressPicture rely on the application's static instance for
 * their context.
 */
package com.litesuits.common.io;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.meldarix.kuaixiu.KuaixiuApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picture files: the local avatar, bitmaps saved as JPEG, the path behind a picture Uri and
 * pictures scaled down for upload.
 */
public class FileUtils {

    /**
     * Where a cropped avatar is written; on external storage so a crop app can write it.
     */
    public static final String LOCAL_AVATAR =
            new File(Environment.getExternalStorageDirectory(), "avatar_local.jpg").getPath();

    /**
     * Saves the bitmap as a JPEG in the cache directory; null when it cannot be written.
     */
    public static File convertBitmapToFile(Context context, Bitmap bitmap) {
        // The timestamp keeps file names apart between calls.
        File file = new File(context.getCacheDir(), "bitmap_" + System.currentTimeMillis() + ".jpg");
        return writeJpeg(bitmap, file) ? file : null;
    }

    /**
     * The file path of a file or content Uri. A content Uri without a file path is copied into the
     * cache directory. Null when the Uri cannot be read.
     */
    public static String getRealPathFromURI(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Context context = KuaixiuApplication.instance;
        String path = null;
        Cursor cursor = null;
        try {
            // Asks the provider for the DATA column, which holds a file path for media store
            // items; a provider that throws is treated as giving no path.
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            path = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The path is used only if this process can read the file; otherwise the content is
        // copied.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        // The copy gets a .jpg name whatever the picture's type.
        File copy = new File(context.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A null stream counts as unreadable.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * A JPEG copy of the picture whose longer side is at most maxSide pixels, in the cache
     * directory. Null when the file is not a picture or the copy cannot be written.
     */
    public static File compressPicture(File file, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the picture's size, without allocating pixels, to choose the sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int longer = Math.max(options.outWidth, options.outHeight);
        // Zero or less means the decoder could not read the file as a picture.
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        // Picks the largest power of two that still leaves the longer side at least maxSide: 4000
        // px with maxSide 1000 gives 4, since 4000 / 8 = 500 is too small.
        while (longer / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A final scale brings the longer side down to maxSide: 3000 px with maxSide 1000 samples
        // by 2 to 1500, then scales by 2/3 to 1000.
        if (side > maxSide) {
            float scale = (float) maxSide / side;
            // Each side is at least 1 px, so a very thin picture never gets a zero size.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the same bitmap, which must not be recycled while it
            // is still used.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        File out = new File(KuaixiuApplication.instance.getCacheDir(),
                "compressed_" + System.currentTimeMillis() + "_" + file.getName());
        boolean written = writeJpeg(bitmap, out);
        // Recycled whether or not writing succeeded, which frees its pixels at once; the source
        // file is left untouched.
        bitmap.recycle();
        return written ? out : null;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 85; false when the bitmap could not be compressed.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Close errors are ignored because the result has already been decided.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
