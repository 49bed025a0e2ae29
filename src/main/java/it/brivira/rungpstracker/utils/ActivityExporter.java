/*
 * Holds eight thread-safe sets and three atomic flags. Six sets hold long ids and two hold string
 * keys, and each set has its own is, set and clear methods. Each flag has its own is and set
 * methods. A mark stays until its clear call, or until set(false) for a flag. Setting a mark twice
 * still leaves one entry, and clearing a mark that is absent does nothing. Checking a mark and
 * setting it are two separate calls.
 */
package it.brivira.rungpstracker.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Busy marks of the background tasks queued on TaskIntentService. A starter checks and sets the
 * mark of its object on the calling thread; the worker clears it when the task ends, so a second
 * request for the same object is refused while the first is queued or running.
 */
public class ActivityExporter {

    /**
     * Each synchronized wrapper makes a single contains, add or remove safe across threads. The
     * ids are boxed to Long, so any equal value matches.
     */
    private final Set<Long> activities = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> gpxExports = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> tcxExports = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> profiles = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> plans = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> sessions = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Track and map marks are keyed by strings, so two keys match by string equality.
     */
    private final Set<String> tracks = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> maps = Collections.synchronizedSet(new HashSet<String>());
    /**
     * These flags are not per object: each one marks a whole kind of task. Only set(false) clears
     * them.
     */
    private final AtomicBoolean targetBusy = new AtomicBoolean(false);
    private final AtomicBoolean stravaBusy = new AtomicBoolean(false);
    private final AtomicBoolean runalyzeBusy = new AtomicBoolean(false);

    public boolean isActivityBusy(long id) {
        return activities.contains(id);
    }

    /**
     * Adding an id that is already present changes nothing, so two sets followed by one clear
     * leave the id free.
     */
    public void setActivityBusy(long id) {
        activities.add(id);
    }

    /**
     * Removing an id that was never set is a no-op, so an extra clear does no harm.
     */
    public void clearActivityBusy(long id) {
        activities.remove(id);
    }

    public boolean isGpxExportBusy(long id) {
        return gpxExports.contains(id);
    }

    public void setGpxExportBusy(long id) {
        gpxExports.add(id);
    }

    public void clearGpxExportBusy(long id) {
        gpxExports.remove(id);
    }

    public boolean isTcxExportBusy(long id) {
        return tcxExports.contains(id);
    }

    public void setTcxExportBusy(long id) {
        tcxExports.add(id);
    }

    public void clearTcxExportBusy(long id) {
        tcxExports.remove(id);
    }

    public boolean isProfileBusy(long id) {
        return profiles.contains(id);
    }

    public void setProfileBusy(long id) {
        profiles.add(id);
    }

    public void clearProfileBusy(long id) {
        profiles.remove(id);
    }

    public boolean isPlanBusy(long id) {
        return plans.contains(id);
    }

    public void setPlanBusy(long id) {
        plans.add(id);
    }

    public void clearPlanBusy(long id) {
        plans.remove(id);
    }

    public boolean isSessionBusy(long id) {
        return sessions.contains(id);
    }

    public void setSessionBusy(long id) {
        sessions.add(id);
    }

    public void clearSessionBusy(long id) {
        sessions.remove(id);
    }

    public boolean isTrackBusy(String key) {
        return tracks.contains(key);
    }

    public void setTrackBusy(String key) {
        tracks.add(key);
    }

    public void clearTrackBusy(String key) {
        tracks.remove(key);
    }

    public boolean isMapBusy(String key) {
        return maps.contains(key);
    }

    public void setMapBusy(String key) {
        maps.add(key);
    }

    public void clearMapBusy(String key) {
        maps.remove(key);
    }

    public boolean isTargetBusy() {
        return targetBusy.get();
    }

    /**
     * Unlike the sets, a flag takes its new value as an argument, and passing false is the clear.
     */
    public void setTargetBusy(boolean busy) {
        targetBusy.set(busy);
    }

    public boolean isStravaBusy() {
        return stravaBusy.get();
    }

    public void setStravaBusy(boolean busy) {
        stravaBusy.set(busy);
    }

    public boolean isRunalyzeBusy() {
        return runalyzeBusy.get();
    }

    public void setRunalyzeBusy(boolean busy) {
        runalyzeBusy.set(busy);
    }
}
