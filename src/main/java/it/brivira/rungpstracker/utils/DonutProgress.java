package it.brivira.rungpstracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing progress out of max, with the progress as a percentage in the middle. The target
 * screens raise max above 100 for a goal passed, so the ring stays full.
 */
public class DonutProgress extends View {

    final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress = 0;
    // where the ring starts and how far it goes, in degrees: a whole ring from the top
    float startAngle = -90f;
    float sweepAngle = 360f;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        ringPaint.setStrokeWidth(stroke);
        bounds.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);

        ringPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        canvas.drawArc(bounds, startAngle, sweepAngle, false, ringPaint);
        ringPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        canvas.drawArc(bounds, startAngle, sweepAngle * progress / max, false, ringPaint);

        textPaint.setTextSize(size / 4f);
        float y = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", size / 2, y, textPaint);
    }
}
