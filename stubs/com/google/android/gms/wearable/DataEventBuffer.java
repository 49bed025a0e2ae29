// Stand-in for Google Play services' DataEventBuffer: the data events delivered to a
// WearableListenerService in one call. Its maker (the data layer's host) gives it the events.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> events;

    public DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int position) {
        return events.get(position);
    }

    public void release() {
        events.clear();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
