/*
 * Draws a white arc, 4 dp thick with round ends, whose sweep follows the last value passed to
 * setProgress. Each setProgress call asks the view to redraw.
 */
package com.brinevex.time.widgets.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brinevex.time.R;
import com.brinevex.time.utils.Utils;

/**
 * The ring of a widget tile: an arc of progress per cent of a circle, from the top, clockwise.
 */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Utils.convertDpToPixel(4, context));
        paint.setColor(ContextCompat.getColor(context, R.color.white));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke width keeps the stroke, which is centred on the oval's
        // edge, inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees is twelve o'clock, so a progress of 25 sweeps 90 degrees and ends at three
        // o'clock.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, paint);
    }
}
