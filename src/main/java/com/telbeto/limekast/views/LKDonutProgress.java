/*
 * Draws a round progress indicator: a full background ring, an arc that grows clockwise from the
 * top in proportion to progress/max, and the whole-number percentage centred inside. setProgress
 * and setMax clamp the stored pair and invalidate, and onDraw derives the sweep and the label from
 * that pair. onMeasure keeps the view square. Call setMax before setProgress when the range
 * changes, because a progress value clamped to the old max is not restored later.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring-shaped progress indicator with the percentage in its centre, used for uploads and
 * media downloads.
 */
public class LKDonutProgress extends View {

    /**
     * Kept within 0..max by setProgress and setMax.
     */
    private int progress = 0;
    /**
     * Kept positive by setMax, so the divisions in onDraw never divide by zero.
     */
    private int max = 100;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public LKDonutProgress(Context context) {
        this(context, null);
    }

    public LKDonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke and text sizes are in dp scaled by density, e.g. 4 dp becomes 12 px at density 3.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.parseColor("#40FFFFFF"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#FF7CB342"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
    }

    public void setProgress(int progress) {
        // Clamps against the current max: with max 100, 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setMax(int max) {
        // A zero or negative max falls back to 100, and the progress is then cut down to fit the
        // new range.
        this.max = max > 0 ? max : 100;
        this.progress = Math.min(progress, this.max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square that fits the space given; 48 dp when the layout leaves the size open.
        int fallback = (int) (48 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        // The smaller of the two resolved sides makes the view square, so the ring stays a circle.
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the oval by half the stroke plus 1 px so the stroke is not clipped at the edges:
        // an 8 px stroke gives an inset of 5.
        float inset = ringPaint.getStrokeWidth() / 2 + 1;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);
        // The arc starts at -90 degrees, the top. For example, progress 25 of max 100 sweeps 90
        // degrees.
        canvas.drawArc(arcBounds, -90, 360f * progress / max, false, arcPaint);
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // text's glyphs vertically on the middle line.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        // Integer division truncates, so 2 of 3 shows 66%.
        canvas.drawText((progress * 100 / max) + "%", getWidth() / 2f, baseline, textPaint);
    }
}
