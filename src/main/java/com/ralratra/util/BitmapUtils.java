package com.ralratra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Uris given here must be file Uris, since they are read and written through their path.
 */
public final class BitmapUtils {

    /**
     * Writes the bitmap as PNG, replacing the file. Returns whether it was written.
     */
    public static boolean persist(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean persist(Bitmap bitmap, Uri uri) {
        return persist(bitmap, new File(uri.getPath()));
    }

    /**
     * Decodes the image scaled down by the largest power of two that keeps both sides at least the
     * requested size. Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {
        String path = uri.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    private BitmapUtils() {}
}
