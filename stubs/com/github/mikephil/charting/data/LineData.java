// Stand-in for MPAndroidChart (com.github.mikephil.charting, v3.0 API), which no registry here serves:
// the line sets of a line chart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {

    public LineData(LineDataSet... dataSets) {
        for (LineDataSet d : dataSets) {
            addDataSet(d);
        }
    }
}
