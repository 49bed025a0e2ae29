package it.brivira.rungpstracker.model3;

/**
 * Totals of one statistics period. The fields hold the title, activity count (count), distance
 * in metres, duration in ms (timeMillis), calories and steps. All fields are final and set only
 * by the constructor.
 */
public class MetricSample {
    private final String title;
    private final int count;
    private final float distance;
    private final long timeMillis;
    private final int calories;
    private final int steps;

    public MetricSample(String title, int count, float distance, long timeMillis, int calories, int steps){
        this.title = title;
        this.count = count;
        this.distance = distance;
        this.timeMillis = timeMillis;
        this.calories = calories;
        this.steps = steps;
    }

    public String getTitle(){
        return title;
    }

    public int getActivityCount(){
        return count;
    }

    public float getDistance(){
        return distance;
    }

    public long getDuration(){
        return timeMillis;
    }

    public int getCalories(){
        return calories;
    }

    public int getSteps(){
        return steps;
    }
}
