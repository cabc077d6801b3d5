package org.obnerex.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.LruCache;

import androidx.core.graphics.drawable.IconCompat;

final class Avatars {
    private static final int SIZE = 192;
    private static final int LIMIT = 2 * 1024 * 1024;
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(32);

    private Avatars() {
    }

    // Blocking: worker threads only.
    static Bitmap load(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        Bitmap cached = CACHE.get(url);
        if (cached != null) return cached;
        byte[] data = SiteRequest.get(context, url, LIMIT);
        if (data == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();  // read the size first to pick a subsample
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / SIZE);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) return null;
        bitmap = circle(bitmap);
        CACHE.put(url, bitmap);
        return bitmap;
    }

    // Peekable from the UI thread.
    static Bitmap cached(String url) {
        return url == null || url.isEmpty() ? null : CACHE.get(url);
    }

    static IconCompat icon(Bitmap bitmap) {
        return bitmap == null ? null : IconCompat.createWithBitmap(bitmap);
    }

    private static Bitmap circle(Bitmap source) {
        int edge = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - edge) / 2, (source.getHeight() - edge) / 2, edge, edge);
        Bitmap scaled = Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
        Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        return result;
    }
}
