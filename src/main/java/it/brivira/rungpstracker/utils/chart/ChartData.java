package it.brivira.rungpstracker.utils.chart;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Holds either pie data or up to three line data sets plus axis settings. isPieChart tells which
 * getter returns non-null data.
 */
public class ChartData{
    private final boolean pieChart;
    private PieData pieData;
    private LineData lineData;
    private boolean firstSet;
    private boolean secondSet;

    private IAxisValueFormatter primaryFormatter;
    private IAxisValueFormatter secondaryFormatter;
    private IAxisValueFormatter extraFormatter;

    private String title;
    private String description;
    private String unit;

    private float minimum;
    private float maximum;
    private float granularity;
    private float labelCount;
    private float offset;
    private float startHint;
    private float endHint;

    /**
     * For pie charts the line data stays null, and formatters and text stay null.
     */
    public ChartData(PieData pieData){
        pieChart = true;

        this.lineData = null;
        this.pieData = pieData;
    }

    /**
     * Any of the three sets may be null. With a null primary set, the LineData starts empty and
     * the secondary set becomes index 0.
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

            // These numeric settings start at -1 and keep that value until a setter changes it.
            this.startHint = -1;
            this.startHint = -1;

            this.minimum = -1;
            this.maximum = -1;

            this.granularity = -1;
            this.labelCount = -1;

            this.endHint = -1;
            this.endHint = -1;

            this.offset = -1;

            // Sets are added in a fixed order of primary, secondary, extra, so data set indexes
            // follow that order when all three are given.
            if (primarySet != null){
                lineData = new LineData(primarySet);
            }
            else {
                lineData = new LineData();
            }

            // firstSet records that a secondary set was added. secondSet records that an extra set
            // was added.
            firstSet = false;
            secondSet = false;

            if (secondarySet != null) {
                lineData.addDataSet(secondarySet);
                firstSet = true;
            }

            if (extraSet != null){
                lineData.addDataSet(extraSet);
                secondSet = true;
            }
    }

    public LineData getLineData(){
        return lineData;
    }

    public PieData getPieData(){
        return pieData;
    }

    public boolean isPieChart(){
        return pieChart;
    }

    /**
     * This is false for pie charts and when no secondary set was given.
     */
    public boolean isFirstSet(){
        return firstSet;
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

    public float getMinimum(){
        return minimum;
    }

    public void setMinimum(float minimum){
        this.minimum = minimum;
    }

    public float getMaximum(){
        return maximum;
    }

    public void setMaximum(float maximum){
        this.maximum = maximum;
    }

    public float getGranularity(){
        return granularity;
    }

    public void setGranularity(float granularity){
        this.granularity = granularity;
    }

    public float getLabelCount(){
        return labelCount;
    }

    public void setLabelCount(float labelCount){
        this.labelCount = labelCount;
    }

    public float getOffset(){
        return offset;
    }

    public void setOffset(float offset){
        this.offset = offset;
    }
}
