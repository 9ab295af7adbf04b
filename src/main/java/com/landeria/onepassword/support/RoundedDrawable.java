/*
 * Draws a bitmap as a rounded square with a stroked border, offset by an inset. Each bounds change
 * scales the bitmap the drawable was built with to the bounds minus the inset on each side, paints
 * it through a shader into a rounded rectangle, strokes the border over it and keeps the result in
 * mBitmap. draw only copies that image; until bounds are set, mBitmap is the bitmap passed in.
 */
package com.landeria.onepassword.support;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedDrawable extends Drawable {
    /**
     * Corner radius as a fraction of the icon width: a 100-pixel icon gets 22.5-pixel corners.
     */
    private static final float RADIUS_FRACTION = 0.225f;
    private final Paint mIconPaint;
    private final Paint mBorderPaint;
    private final RectF mIconRect;
    private final RectF mBorderRect;
    private final float mInset;
    private final Bitmap mSourceBitmap;
    private Bitmap mBitmap;
    private float mBorderRadius;
    private float mIconRadius;

    public RoundedDrawable(Bitmap bitmap, float inset, float borderWidth, int borderColor) {
        mSourceBitmap = bitmap;
        mBitmap = bitmap;
        mInset = inset;


        mIconPaint = new Paint();
        mIconPaint.setAntiAlias(true);
        mIconPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(borderColor);
        mBorderPaint.setStrokeWidth(borderWidth);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mIconRect = new RectF();
        mBorderRect = new RectF();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        float iconWidth = bounds.width() - mInset * 2;
        float iconHeight = bounds.height() - mInset * 2;
        final float borderWidth = mBorderPaint.getStrokeWidth();
        // The stroke is centred on its path, so pulling the border in by half its width keeps it
        // inside the icon. With inset 10, bounds 120 and stroke 2, the icon is 100 wide and the
        // border runs from 1 to 99 with radius 98 × 0.225 = 22.05.
        final float inset = borderWidth / 2;

        mIconRect.set(0, 0, iconWidth, iconHeight);
        mBorderRect.set(inset, inset, iconWidth - inset, iconHeight - inset);

        mIconRadius = iconWidth * RADIUS_FRACTION;
        mBorderRadius = (iconWidth - borderWidth) * RADIUS_FRACTION;

        // Bounds no larger than twice the inset give a width or height of zero or less, which
        // createScaledBitmap rejects.
        Bitmap bitmap = Bitmap.createScaledBitmap(mSourceBitmap, (int) iconWidth, (int) iconHeight, true);
        mIconPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // Later bounds changes scale the bitmap passed in again, not this rendered image.
        mBitmap = Bitmap.createBitmap((int) iconWidth, (int) iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawRoundRect(mIconRect, mIconRadius, mIconRadius, mIconPaint);
        canvas.drawRoundRect(mBorderRect, mBorderRadius, mBorderRadius, mBorderPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, mInset, mInset, null);
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // This method is required
        mIconPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // This method is required
        mIconPaint.setColorFilter(cf);
        mBorderPaint.setColorFilter(cf);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
