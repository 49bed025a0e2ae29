package it.brivira.rungpstracker.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Open arc (270 degrees, gap at the bottom) showing progress out of max, with the progress as a
 * percentage in the middle. The equipment list gives the usage of each item against its maximum
 * distance.
 */
public class ArcProgress extends DonutProgress {

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        sweepAngle = 270f;
        startAngle = 90f + (360f - sweepAngle) / 2;
    }
}
