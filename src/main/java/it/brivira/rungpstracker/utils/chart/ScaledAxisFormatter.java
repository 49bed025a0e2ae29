/*
 * Labels an axis value by first adding offset and then dividing by divisor, optionally rounding
 * the result to a whole number.
 */
package it.brivira.rungpstracker.utils.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class ScaledAxisFormatter implements IAxisValueFormatter {
    private final float divisor;
    private final float offset;
    private final int roundMode;

    public ScaledAxisFormatter(float divisor, float offset, int roundMode){
        this.divisor = divisor;
        this.offset = offset;
        this.roundMode = roundMode;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis){
        float correctedValue = (value + offset)/divisor;

        // With value 1500, offset 0 and divisor 1000, roundMode 0 gives "2" and any other mode
        // gives "1.5".
        if (roundMode == 0){
            return String.valueOf(Math.round(correctedValue));
        }

        return String.valueOf(correctedValue);
    }
}
