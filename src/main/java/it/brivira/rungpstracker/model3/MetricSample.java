package it.brivira.rungpstracker.model3;

/**
 * Totals of one statistics period. The fields hold the title (label), activity count (count),
 * distance in metres (speed), duration in ms (timeMillis), calories (min) and steps (max). All
 * fields are final and set only by the constructor.
 */
public class MetricSample {
    private final String label;
    private final int count;
    private final float speed;
    private final long timeMillis;
    private final int min;
    private final int max;

    public MetricSample(String label, int count, float speed, long timeMillis, int min, int max){
        this.label = label;
        this.count = count;
        this.speed = speed;
        this.timeMillis = timeMillis;
        this.min = min;
        this.max = max;
    }

    public String getTitle(){
        return label;
    }

    public int getActivityCount(){
        return count;
    }

    public float getDistance(){
        return speed;
    }

    public long getDuration(){
        return timeMillis;
    }

    public int getCalories(){
        return min;
    }

    public int getSteps(){
        return max;
    }
}
