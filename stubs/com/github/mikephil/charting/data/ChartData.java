// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API), which no registry here serves:
// the data sets a chart shows, with the value text settings applied to all of them.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected final List<T> dataSets = new ArrayList<>();
    protected IValueFormatter valueFormatter;
    protected float valueTextSize = 17f;
    protected int valueTextColor = 0xFF000000;

    public List<T> getDataSets() {
        return dataSets;
    }

    public void addDataSet(T d) {
        if (d != null) {
            dataSets.add(d);
        }
    }

    public void setValueFormatter(IValueFormatter f) {
        this.valueFormatter = f;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }
}
