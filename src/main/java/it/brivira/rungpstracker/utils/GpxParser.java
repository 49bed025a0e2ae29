/*
 * Reads a GPX file from a filesystem path with a pull parser and turns it into three lists:
 * tracks, track points and waypoints. parseGpx walks the document once. It hands each wpt and trk
 * element to a sub-parser, which consumes events up to that element's closing tag so the outer
 * loop resumes after it. Each track point gets the current trackId and a running distance from the
 * point before it, and each track ends with its last point's total. After reading, every waypoint
 * is tied to the track of its nearest point across all tracks. Call parseGpx once, then check
 * hasError and read the getters.
 */
package it.brivira.rungpstracker.utils;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import it.brivira.rungpstracker.model3.TrackModel;
import it.brivira.rungpstracker.model3.TrackPoint;
import it.brivira.rungpstracker.model3.Waypoint;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class GpxParser {

    private static final String TAG = "it.brivira.rungpstracker.utils.e";

    private ArrayList<TrackModel> tracks;
    private ArrayList<Waypoint> waypoints;
    private ArrayList<TrackPoint> trackPoints;

    private XmlPullParser parser;

    private String path;

    private String parseError;

    /**
     * Numbers tracks 1, 2, 3 and so on in document order. parseTrack and parseTrackPoint stamp the
     * current value, and parseGpx increments it after each trk.
     */
    private long trackId; // identificativo temporaneo della traccia per assegnare waypoint

    public GpxParser(String path){

        this.path = path;

        this.tracks = new ArrayList<>();
        this.waypoints = new ArrayList<>();
        this.trackPoints = new ArrayList<>();
        this.parser = Xml.newPullParser();
        this.parseError = null;

        this.trackId = 1;

    }

    /**
     * An exception while opening or parsing stops the walk but keeps whatever was already
     * collected, and the waypoint association below still runs on those partial lists.
     */
    public void parseGpx(){

        FileInputStream fis = null;
        BufferedInputStream bufferedInputStream = null;

        try{

            // leggo il contenuto del file gpx
            fis = new FileInputStream(this.path);
            bufferedInputStream = new BufferedInputStream(fis);

            // eseguo il parsing
            parser.setInput(bufferedInputStream, "UTF-8");
            int eventType = parser.getEventType();
            // wpt and trk are matched wherever this loop meets them. Other elements, such as
            // metadata, are stepped over event by event.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG){
                    String name = parser.getName();
                    if(name.equals("wpt")){
                        parseWaypoint();
                    } else if(name.equals("trk")){
                        Log.d(TAG, "inizio parsing track, id: " + this.trackId);
                        parseTrack();
                        Log.d(TAG, "fine parsing track, id: " + this.trackId);
                        // Incremented only after parseTrack returns, so both log lines and every
                        // point of that track share one id.
                        this.trackId ++;
                    }
                }

                eventType = parser.next();
            }

        } catch (Exception e){
            // Even an exception with a null message gives the non-empty "Exception: null", so
            // hasError still reports it.
            this.parseError = "Exception: " + e.getMessage();
            Log.w(TAG, "eccezione parsing gpx: " + this.parseError + " path: " + this.path);
            e.printStackTrace();
        } finally {

            // chiudo risorse
            try{
                if(bufferedInputStream != null){
                    bufferedInputStream.close();
                    Log.d(TAG, "buffered input stream chiuso");
                    // la chiusura del buffered input stream chiude anche il file input stream
                    fis = null;
                }
            } catch (Exception e){
                Log.w(TAG, "eccezione chiusura buffered input stream: " + e.getMessage());
            }

            try{
                if(fis != null){
                    fis.close();
                    Log.d(TAG, "file input stream chiuso");
                }
            } catch (Exception e){
                Log.w(TAG, "eccezione chiusura file input stream: " + e.getMessage());
            }
        }

        Log.d(TAG, "inizio associazione wayPoint a tracce");
        // associo ai waypoint i rispettivi track ids e distanze (ricavati dal record più vicino come geolocalizzazione)
        for(Waypoint waypoint : this.waypoints){
            TrackPoint nearest = findNearestTrackPoint(waypoint);
            if(nearest != null) {
                waypoint.setTrackId(nearest.getTrackId());

                // calcolo distanza
                Location waypointLocation = new Location("FAKE_PROVIDER");
                waypointLocation.setLatitude(waypoint.getLatitude());
                waypointLocation.setLongitude(waypoint.getLongitude());

                Location nearestLocation = new Location("FAKE_PROVIDER");
                nearestLocation.setLatitude(nearest.getLatitude());
                nearestLocation.setLongitude(nearest.getLongitude());

                float waypointDistance = nearest.getDistance() + nearestLocation.distanceTo(waypointLocation);
                waypoint.setDistance(waypointDistance);
            }
        }
        Log.d(TAG, "fine associazione waypoint a tracce");

    }

    /**
     * parseError is set only in the catch of parseGpx, so this is true only after a caught
     * exception.
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(this.parseError);
    }

    public ArrayList<TrackModel> getTracks(){
        return this.tracks;
    }

    public ArrayList<TrackPoint> getTrackPoints(){
        return this.trackPoints;
    }

    public ArrayList<Waypoint> getWaypoints(){
        return this.waypoints;
    }

    /**
     * Called with the parser on the wpt start tag. lat and lon are read first because attributes
     * are only available while the parser sits on that tag.
     */
    private void parseWaypoint() throws Exception {

        Waypoint waypoint = new Waypoint();

        String latS = parser.getAttributeValue(null, "lat");
        String lonS = parser.getAttributeValue(null, "lon");

        double lat = AppUtils.parseDoubleSafe(latS);
        double lon = AppUtils.parseDoubleSafe(lonS);

        waypoint.setLatitude(lat);
        waypoint.setLongitude(lon);

        String currTagPath = "wpt";
        int eventType = XmlPullParser.START_TAG;
        // Loops until the closing wpt tag. getName is null for text events, but equals is only
        // reached on END_TAG, where a name exists; the isEmpty check below skips the null names.
        while(eventType != XmlPullParser.END_TAG || !currTagPath.equals("wpt")){

            if(!TextUtils.isEmpty(currTagPath) && eventType == XmlPullParser.START_TAG){
                if(currTagPath.equals("name")){
                    // Steps onto the text node of the element. An empty element yields END_TAG
                    // instead, and the field stays unset.
                    if(parser.next() == XmlPullParser.TEXT){
                        waypoint.setName(parser.getText());
                    }
                } else if(currTagPath.equals("ele")){
                    if(parser.next() == XmlPullParser.TEXT){
                        waypoint.setElevation(AppUtils.parseDoubleSafe(parser.getText()));
                    }
                } else if(currTagPath.equals("time")){
                    if(parser.next() == XmlPullParser.TEXT){
                        waypoint.setTime(AppUtils.parseIsoDate(parser.getText()));
                    }
                }

            }

            eventType = parser.next();
            currTagPath = parser.getName();

        }

        this.waypoints.add(waypoint);

    }

    /**
     * A name start tag anywhere inside trk sets the track name. trkpt children are consumed by
     * parseTrackPoint, so a name inside a point never reaches here.
     */
    private void parseTrack() throws Exception {

        TrackModel track = new TrackModel();
        track.setId(this.trackId);

        String currTagPath = "trk";
        int eventType = XmlPullParser.START_TAG;
        while(eventType != XmlPullParser.END_TAG || !currTagPath.equals("trk")){

            if(!TextUtils.isEmpty(currTagPath) && eventType == XmlPullParser.START_TAG){
                if(currTagPath.equals("name")){
                    if(parser.next() == XmlPullParser.TEXT){
                        track.setName(parser.getText());
                    }
                } else if(currTagPath.equals("trkpt")){
                    TrackPoint point = parseTrackPoint();
                    // Must run before add, because distanceFromPrevious compares with the last
                    // stored point.
                    point.setDistance(distanceFromPrevious(point));
                    this.trackPoints.add(point);
                    // aggiorno la distanza totale percorsa
                    track.setDistance(point.getDistance());
                }

            }

            eventType = parser.next();
            currTagPath = parser.getName();

        }

        this.tracks.add(track);

    }

    /**
     * Entered on the trkpt start tag, so the first pass sees currTagPath "trkpt" and reads its lat
     * and lon attributes. It then reads child elements until the closing trkpt and leaves the
     * parser there for parseTrack.
     */
    private TrackPoint parseTrackPoint() throws Exception {

        TrackPoint trackPoint = new TrackPoint();

        String currTagPath = "trkpt";
        int eventType = XmlPullParser.START_TAG;
        while(eventType != XmlPullParser.END_TAG || !currTagPath.equals("trkpt")){

            if(!TextUtils.isEmpty(currTagPath) && eventType == XmlPullParser.START_TAG){
                if(currTagPath.equals("trkpt")){
                    String latS = parser.getAttributeValue(null, "lat");
                    String lonS = parser.getAttributeValue(null, "lon");

                    double lat = AppUtils.parseDoubleSafe(latS);
                    double lon = AppUtils.parseDoubleSafe(lonS);

                    trackPoint.setLatitude(lat);
                    trackPoint.setLongitude(lon);
                } else if(currTagPath.equals("ele")){
                    if(parser.next() == XmlPullParser.TEXT){
                        trackPoint.setElevation(AppUtils.parseDoubleSafe(parser.getText()));
                    }
                } else if(currTagPath.equals("time")){
                    if(parser.next() == XmlPullParser.TEXT){
                        trackPoint.setTime(AppUtils.parseIsoDate(parser.getText()));
                    }
                }

            }

            eventType = parser.next();
            currTagPath = parser.getName();

        }

        // importante per identificare i trackpoint
        trackPoint.setTrackId(this.trackId);

        return trackPoint;

    }

    /**
     * Returns the running distance in metres for p2: the previous point's total plus the
     * straight-line gap. Example: a previous total of 1200 m and a 35 m gap give 1235 m. The
     * file's first point starts at 0, and so does the first point of each later track, because its
     * predecessor carries another track id.
     */
    private float distanceFromPrevious(TrackPoint p2){

        if(this.trackPoints.size() > 0){
            TrackPoint p1 = this.trackPoints.get(this.trackPoints.size() - 1 );

            // controllo che sia traccia diversa
            if(p1.getTrackId() != p2.getTrackId()){
                return 0;
            }

            Location loc1 = new Location("FAKE_PROVIDER");
            loc1.setLatitude(p1.getLatitude());
            loc1.setLongitude(p1.getLongitude());

            Location loc2 = new Location("FAKE_PROVIDER");
            loc2.setLatitude(p2.getLatitude());
            loc2.setLongitude(p2.getLongitude());

            return p1.getDistance() + loc1.distanceTo(loc2); // totale + quella attuale
        }

        return 0;

    }

    /**
     * Scans every stored point of every track. -1 marks that there is no candidate yet, and on
     * equal distances the earliest point wins.
     */
    private TrackPoint findNearestTrackPoint(Waypoint waypoint){

        if(waypoint == null){
            return null;
        }

        Location waypointLocation = new Location("FAKE_PROVIDER");
        waypointLocation.setLatitude(waypoint.getLatitude());
        waypointLocation.setLongitude(waypoint.getLongitude());

        TrackPoint nearest = null;
        float distance = -1;
        for(TrackPoint tp : this.trackPoints){

            Location p = new Location("FAKE_PROVIDER");
            p.setLatitude(tp.getLatitude());
            p.setLongitude(tp.getLongitude());

            float _distance = p.distanceTo(waypointLocation);

            if(distance == -1 || _distance < distance){
                distance = _distance;
                nearest = tp;
            }

        }

        return nearest;
    }

}
