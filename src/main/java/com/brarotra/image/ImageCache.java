/*
 * Decodes an image file into a thumbnail whose longer side is at most 160 pixels and keeps it in a
 * static LruCache keyed by path. The cache budget is counted in kilobytes, so old thumbnails are
 * evicted once about 8 MB is held.
 */
package com.brarotra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Thumbnails of image files for the chooser grid, kept in memory by path so that paging back and
 * forth does not decode the same file again.
 */
public class ImageCache {

    private static final int THUMBNAIL_SIZE = 160;
    private static final int CACHE_KB = 8 * 1024;

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_KB) {
        @Override
        protected int sizeOf(String path, Bitmap bitmap) {
            // Rounds each entry up by one KB, so even a tiny bitmap costs at least 1 of the 8192
            // units.
            return bitmap.getByteCount() / 1024 + 1;
        }
    };

    /**
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap getImageFromPath(String path) {
        Bitmap bitmap = cache.get(path);
        if (bitmap != null) {
            return bitmap;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds-only pass fills outWidth and outHeight. For a 1200x800 file, 1200/160 gives
        // 7, the decoder rounds that down to the power of two 4 (about 300x200), and the scale
        // step below brings it to 160x107.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        float scale = (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        cache.put(path, bitmap);
        return bitmap;
    }
}
