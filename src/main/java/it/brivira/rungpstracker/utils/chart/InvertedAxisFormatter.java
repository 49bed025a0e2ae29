/*
 * Labels an axis value with the duration between a fixed reference and that value: reference 600
 * and value 150 pass 450 to AppUtils.formatDuration.
 */
package it.brivira.rungpstracker.utils.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import it.brivira.rungpstracker.utils.AppUtils;

public class InvertedAxisFormatter implements IAxisValueFormatter {
    private final float reference;

    public InvertedAxisFormatter(float reference){
        this.reference = reference;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis){
        return String.valueOf(AppUtils.formatDuration(reference - value));
    }
}
