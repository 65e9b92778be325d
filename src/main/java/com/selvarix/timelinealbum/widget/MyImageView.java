/*
 * Shows a bitmap through one image matrix that the view owns. Setting a bitmap resets that matrix
 * to fit the whole image inside the view and centre it, and later pans and zooms are applied on
 * top of the same matrix. getScale reads the current zoom back out of the matrix, while
 * getScaleRate keeps the fitted scale for comparison. The animated zoom and pan post frames to a
 * handler on the creating thread, and each frame moves toward the target by the fraction of the
 * duration that has elapsed.
 */
package com.selvarix.timelinealbum.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView zoomed and panned through its image matrix. A new bitmap is fitted into the view
 * and centred; that fit is the scale rate.
 */
public class MyImageView extends ImageView {

    private static final int FRAME_MS = 10;

    private final Matrix matrix = new Matrix();

    private final Handler handler = new Handler();

    private float scaleRate = 1f;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with setImageMatrix instead of applying its
        // own fit.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        int width = getImageWidth(), height = getImageHeight();
        // A null bitmap leaves no drawable, so the size is 0 and the previous matrix and scale
        // rate stay as they were.
        if (width == 0 || height == 0) {
            return;
        }
        // Before the first layout the view is taken to fill the screen, as the gallery does.
        int viewWidth = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int viewHeight = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        // The smaller ratio keeps both sides inside the view. A 400x340 image in a 1080x1920 view
        // gives min(2.7, 5.65) = 2.7, so the width fills the view and the image is 918 px tall.
        scaleRate = Math.min((float) viewWidth / width, (float) viewHeight / height);
        matrix.setScale(scaleRate, scaleRate);
        // Splits the leftover space evenly on both sides. With the numbers above the x offset is 0
        // and the y offset is (1920 - 918) / 2 = 501.
        matrix.postTranslate((viewWidth - width * scaleRate) / 2, (viewHeight - height * scaleRate) / 2);
        setImageMatrix(matrix);
    }

    public float getScaleRate() {
        return scaleRate;
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the x scale is read. Every scaling call in this class scales x and y by the same
        // factor, so this one value stands for both.
        return values[Matrix.MSCALE_X];
    }

    public int getImageWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    public int getImageHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }

    public void postTranslate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        // The zoom is applied relative to the current scale and kept fixed at (centerX, centerY).
        // Going from 1.35 to a target of 2.7 posts a factor of 2.
        float factor = scale / getScale();
        matrix.postScale(factor, factor, centerX, centerY);
        setImageMatrix(matrix);
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float from = getScale();
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The scale is interpolated linearly from its value at the time of the call, by
                // elapsed time, so a frame that runs late jumps ahead instead of lagging behind.
                float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                zoomTo(from + (scale - from) * done, centerX, centerY);
                if (done < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        });
    }

    public void postTranslateDur(final float dy, final float durationMs) {
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            private float moved;

            @Override
            public void run() {
                float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                // Translation is relative, so each frame applies only the part of dy not yet
                // moved, and moved keeps the running total so the sum ends exactly at dy. For dy =
                // 100, frames at 0.3 and 1.0 post 30 and then 70.
                postTranslate(0, dy * done - moved);
                moved = dy * done;
                if (done < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        });
    }
}
