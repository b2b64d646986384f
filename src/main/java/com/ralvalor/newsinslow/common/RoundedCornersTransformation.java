/*
 * A Glide bitmap transformation that redraws an image through a shader into a rounded rectangle,
 * inset by a margin on every side. The three settings decide both the shape and cache identity:
 * equals, hashCode and the disk cache key all depend on them, so Glide caches differently rounded
 * copies of one image apart.
 */
package com.ralvalor.newsinslow.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounds the corners of a bitmap with the given radius (px), leaving margin px transparent around
 * it. CornerType.BOTTOM rounds only the two bottom corners.
 */
public class RoundedCornersTransformation extends BitmapTransformation {
    /**
     * Part of both the hash and the disk cache key, which keeps them apart from those of other
     * transformations.
     */
    private static final String ID = "com.ralvalor.newsinslow.common.RoundedCornersTransformation";
    private static final Charset CHARSET = Charset.forName("UTF-8");

    public enum CornerType {
        ALL, BOTTOM
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedCornersTransformation(Context context, int radius, int margin) {
        this(context, radius, margin, CornerType.ALL);
    }

    @SuppressWarnings("unused")
    public RoundedCornersTransformation(Context context, int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    /**
     * Ignores outWidth and outHeight, so the result is the same size as the source. Corners and
     * margin are left transparent, which is why the pooled bitmap has alpha turned on.
     */
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        draw(canvas, paint, width, height);
        // Detaches the canvas so that the returned bitmap is no longer drawn into.
        canvas.setBitmap(null);
        return bitmap;
    }

    private void draw(Canvas canvas, Paint paint, float width, float height) {
        float right = width - margin;
        float bottom = height - margin;

        // Example: height 100, margin 0, radius 10. The round rectangle spans y 80 to 100, and the
        // plain one spans y 0 to 90. Their overlap from 80 to 90 hides the strip's rounded top
        // corners.
        if (cornerType == CornerType.BOTTOM) {
            // The rounded strip covers the bottom corners; the plain rectangle keeps the top
            // corners square.
            canvas.drawRoundRect(new RectF(margin, bottom - 2 * radius, right, bottom), radius, radius, paint);
            canvas.drawRect(new RectF(margin, margin, right, bottom - radius), paint);
        } else {
            canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the same three fields that hashCode and the cache key use, so equal
        // transformations share cache entries.
        if (!(o instanceof RoundedCornersTransformation)) return false;
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return other.radius == radius && other.margin == margin && other.cornerType == cornerType;
    }

    @Override
    public int hashCode() {
        // Example: radius 8, margin 2, ALL gives ID's hash + 80000 + 200 + 0.
        return ID.hashCode() + radius * 10000 + margin * 100 + cornerType.ordinal();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + margin + cornerType).getBytes(CHARSET));
    }
}
