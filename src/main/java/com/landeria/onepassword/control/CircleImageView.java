package com.landeria.onepassword.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image cropped to a circle (centre crop), inside an optional round
 * border. The border is transparent until setBorderColor is called.
 */
public class CircleImageView extends ImageView {
    private static final float DEFAULT_BORDER_WIDTH_DP = 2f;

    private final Paint mBitmapPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Matrix mShaderMatrix = new Matrix();
    private float mBorderWidth;
    private int mBorderColor = Color.TRANSPARENT;

    // the drawable the shader was built for; rebuilt when the image changes
    private Drawable mShaderDrawable;
    private Bitmap mBitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBorderWidth = DEFAULT_BORDER_WIDTH_DP * getResources().getDisplayMetrics().density;

        mBitmapPaint.setAntiAlias(true);

        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(mBorderColor);
    }

    public void setBorderColor(int color) {
        if (color != mBorderColor) {
            mBorderColor = color;
            mBorderPaint.setColor(color);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        if (drawable != mShaderDrawable || mBitmap == null) {
            mShaderDrawable = drawable;
            mBitmap = getBitmap(drawable, (int) (radius * 2));
        }
        if (mBitmap == null) {
            super.onDraw(canvas);
            return;
        }

        // the image fills the circle inside the border
        float imageRadius = mBorderColor != Color.TRANSPARENT ? radius - mBorderWidth : radius;
        float diameter = imageRadius * 2f;
        float scale = Math.max(diameter / mBitmap.getWidth(), diameter / mBitmap.getHeight());
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2f, cy - mBitmap.getHeight() * scale / 2f);

        BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mShaderMatrix);
        mBitmapPaint.setShader(shader);

        canvas.drawCircle(cx, cy, imageRadius, mBitmapPaint);

        if (mBorderColor != Color.TRANSPARENT) {
            // the stroke is centred on its path, so half its width goes inwards
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    /**
     * A bitmap drawable gives its bitmap; any other drawable is rendered into a new bitmap at its
     * own size, or at the view's size when it has none.
     */
    private static Bitmap getBitmap(Drawable drawable, int defaultSize) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
