// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API), which no registry here serves:
// a labelled list of entries with the styling shared by line and pie sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds entries and styling only; unlike MPAndroidChart, the constructor computes no minimum or
 * maximum x and y values from the entries.
 */
public abstract class DataSet<T extends Entry> {
    protected final List<T> values;
    protected final String label;
    protected List<Integer> colors = new ArrayList<>();
    protected int valueTextColor = 0xFF000000;
    protected YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    protected boolean drawValues = true;
    protected boolean highlightEnabled = true;

    public DataSet(List<T> values, String label) {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(0xFF8CEAFF);
    }

    public List<T> getValues() {
        return values;
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.axisDependency = dependency;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }
}
