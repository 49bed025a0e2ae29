/*
 * Holds the data and display settings for one chart, which is either a pie chart or a line chart
 * of up to three series. The constructor that runs fixes which kind it is: isPieChart tells
 * callers whether getPieData or getLineData carries the data, and the other getter returns null.
 * Title, description, unit, the axis formatters and the axis granularity and bounds are set
 * afterwards through setters and read back by whatever draws the chart.
 */
package it.brivira.rungpstracker.utils.chart;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class ChartData{
    /**
     * Final and set only by the constructor, so a ChartData never changes kind after it is built.
     */
    private final boolean pieChart;
    private PieData pieData;
    private LineData lineData;
    private boolean secondarySetAdded;
    private boolean extraSetAdded;

    private IAxisValueFormatter primaryFormatter;
    private IAxisValueFormatter secondaryFormatter;
    private IAxisValueFormatter extraFormatter;

    private String title;
    private String description;
    private String unit;

    private float xAxisGranularity;
    private float leftAxisMinimum;
    private float leftAxisMaximum;
    private float leftAxisGranularity;
    private float rightAxisGranularity;
    private float startHint;
    private float endHint;

    /**
     * Leaves the text fields and formatters null and the float settings at Java's default of 0,
     * unlike the line constructor, which sets them to -1.
     */
    public ChartData(PieData pieData){
        pieChart = true;

        this.lineData = null;
        this.pieData = pieData;
    }

    /**
     * Any of the three sets may be null, and a null set is simply not added to the line data.
     */
    public ChartData(LineDataSet primarySet, LineDataSet secondarySet, LineDataSet extraSet){
            pieChart = false;

            this.pieData = null;
            this.primaryFormatter = null;
            this.secondaryFormatter = null;
            this.extraFormatter = null;
            this.title = null;
            this.description = null;
            this.unit = null;

            // Every numeric setting starts at -1 here rather than at the 0 the pie constructor
            // leaves.
            this.startHint = -1;
            this.startHint = -1;

            this.xAxisGranularity = -1;
            this.leftAxisMinimum = -1;

            this.leftAxisMaximum = -1;
            this.leftAxisGranularity = -1;

            this.endHint = -1;
            this.endHint = -1;

            this.rightAxisGranularity = -1;

            // When the primary set is null an empty LineData is still built, so that the secondary
            // and extra sets have somewhere to go.
            if (primarySet != null){
                lineData = new LineData(primarySet);
            }
            else {
                lineData = new LineData();
            }

            // secondarySetAdded records that a secondary set was added. extraSetAdded records that an
            // extra set was added.
            secondarySetAdded = false;
            extraSetAdded = false;

            // Sets are appended in the order primary, secondary, extra, so an index depends on
            // which earlier sets were null: with no primary, the secondary set sits at index 0.
            if (secondarySet != null) {
                lineData.addDataSet(secondarySet);
                secondarySetAdded = true;
            }

            if (extraSet != null){
                lineData.addDataSet(extraSet);
                extraSetAdded = true;
            }
    }

    /**
     * Null when the pie constructor was used.
     */
    public LineData getLineData(){
        return lineData;
    }

    /**
     * Null when the line constructor was used.
     */
    public PieData getPieData(){
        return pieData;
    }

    public boolean isPieChart(){
        return pieChart;
    }

    /**
     * True only when the line constructor received a non-null secondary set, and always false for
     * a pie chart.
     */
    public boolean hasSecondarySet(){
        return secondarySetAdded;
    }

    public IAxisValueFormatter getPrimaryFormatter(){
        return primaryFormatter;
    }

    public void setPrimaryFormatter(IAxisValueFormatter primaryFormatter){
        this.primaryFormatter = primaryFormatter;
    }

    public IAxisValueFormatter getSecondaryFormatter(){
        return secondaryFormatter;
    }

    public void setSecondaryFormatter(IAxisValueFormatter secondaryFormatter){
        this.secondaryFormatter = secondaryFormatter;
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getUnit(){
        return unit;
    }

    public void setUnit(String unit){
        this.unit = unit;
    }

    public float getXAxisGranularity(){
        return xAxisGranularity;
    }

    public void setXAxisGranularity(float xAxisGranularity){
        this.xAxisGranularity = xAxisGranularity;
    }

    public float getLeftAxisMinimum(){
        return leftAxisMinimum;
    }

    public void setLeftAxisMinimum(float leftAxisMinimum){
        this.leftAxisMinimum = leftAxisMinimum;
    }

    public float getLeftAxisMaximum(){
        return leftAxisMaximum;
    }

    public void setLeftAxisMaximum(float leftAxisMaximum){
        this.leftAxisMaximum = leftAxisMaximum;
    }

    public float getLeftAxisGranularity(){
        return leftAxisGranularity;
    }

    public void setLeftAxisGranularity(float leftAxisGranularity){
        this.leftAxisGranularity = leftAxisGranularity;
    }

    public float getRightAxisGranularity(){
        return rightAxisGranularity;
    }

    public void setRightAxisGranularity(float rightAxisGranularity){
        this.rightAxisGranularity = rightAxisGranularity;
    }
}
