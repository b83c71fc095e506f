package com.mitaza.doorbell.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that writes its percentage in the middle of the bar. Used by the
 * firmware upgrade dialog (upload and upgrade progress, 0 to 100 through setProgress).
 */
public class NumberProgressBar extends ProgressBar {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The text drawn on the bar, e.g. "45%".
     */
    public String getProgressText() {
        return (getMax() > 0 ? getProgress() * 100 / getMax() : 0) + "%";
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The bar is at least as tall as its text.
        int textHeight = (int) Math.ceil(textPaint.descent() - textPaint.ascent());
        if (getMeasuredHeight() < textHeight) {
            setMeasuredDimension(getMeasuredWidth(), textHeight);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(getProgressText(), getWidth() / 2f, y, textPaint);
    }
}
