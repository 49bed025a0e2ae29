package it.brivira.rungpstracker.model3;

/**
 * All fields are final and set only by the constructor. min and max are stored as given, with no
 * check that min is at most max.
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

    public String getLabel(){
        return label;
    }

    public int getCount(){
        return count;
    }

    public float getSpeed(){
        return speed;
    }

    public long getTimeMillis(){
        return timeMillis;
    }

    public int getMin(){
        return min;
    }

    public int getMax(){
        return max;
    }
}
