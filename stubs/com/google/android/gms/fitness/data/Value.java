// Stand-in for Google Fit's Value: one field's value in a data point.
package com.google.android.gms.fitness.data;

public final class Value {

    private final int format;
    private boolean set;
    private int intValue;
    private float floatValue;
    private String activity;

    Value(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public boolean isSet() {
        return set;
    }

    public void setInt(int value) {
        check(Field.FORMAT_INT32);
        intValue = value;
        set = true;
    }

    public void setFloat(float value) {
        check(Field.FORMAT_FLOAT);
        floatValue = value;
        set = true;
    }

    /** The activity by its Fit name ("running", "biking" ...). */
    public void setActivity(String activity) {
        // The name is stored as given; Google Fit's Value turns it into the activity's int code.
        check(Field.FORMAT_STRING);
        this.activity = activity;
        set = true;
    }

    public int asInt() {
        check(Field.FORMAT_INT32);
        return intValue;
    }

    public float asFloat() {
        check(Field.FORMAT_FLOAT);
        return floatValue;
    }

    public String asActivity() {
        check(Field.FORMAT_STRING);
        return activity;
    }

    private void check(int wanted) {
        if (format != wanted) {
            throw new IllegalStateException("Value format is " + format + ", not " + wanted);
        }
    }
}
