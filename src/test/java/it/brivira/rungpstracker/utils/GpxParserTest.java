/*
 * Writes a small GPX document to a temporary folder, runs GpxParser on its path and checks what it
 * collects: the tracks, the points of all tracks in one list, and the waypoints. A missing file
 * must set the error flag and must not throw, since that test declares no exception.
 */
package it.brivira.rungpstracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import it.brivira.rungpstracker.model3.TrackPoint;
import it.brivira.rungpstracker.model3.Waypoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A GPX file read the way the track import reads it: tracks, cumulative distances, waypoints. */
@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    /**
     * TemporaryFolder creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTracksPointsAndWaypoints() throws Exception {
        File gpx = folder.newFile("route.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\">\n"
                    + "<wpt lat=\"45.0021\" lon=\"9.0\"><name>Fountain</name><ele>120.5</ele></wpt>\n"
                    + "<trk><name>Park loop</name><trkseg>\n"
                    + "<trkpt lat=\"45.000\" lon=\"9.0\"><ele>100</ele><time>2020-05-01T10:00:00Z</time></trkpt>\n"
                    + "<trkpt lat=\"45.001\" lon=\"9.0\"><ele>101</ele><time>2020-05-01T10:00:30Z</time></trkpt>\n"
                    + "<trkpt lat=\"45.002\" lon=\"9.0\"><ele>102</ele><time>2020-05-01T10:01:00Z</time></trkpt>\n"
                    + "</trkseg></trk>\n"
                    + "<trk><name>Second</name><trkseg><trkpt lat=\"46.0\" lon=\"10.0\"/>"
                    + "<trkpt lat=\"46.001\" lon=\"10.0\"/></trkseg></trk>\n</gpx>\n");
        }

        GpxParser parser = new GpxParser(gpx.getAbsolutePath());
        parser.parseGpx();

        assertFalse(parser.hasError());
        assertEquals(2, parser.getTracks().size());
        assertEquals("Park loop", parser.getTracks().get(0).getName());
        // The point list is flat: three points of the first track, then two of the second, so
        // index 3 opens the second track.
        assertEquals(5, parser.getTrackPoints().size());

        TrackPoint last = parser.getTrackPoints().get(2);
        // Track ids count from 1 in file order.
        assertEquals(1L, last.getTrackId());
        assertEquals(0f, parser.getTrackPoints().get(0).getDistance(), 0f);
        // Each point carries the distance covered so far in its track: two steps of 0.001 degrees
        // of latitude, about 111.2 m each, give about 222.4 m, which is also the track's total.
        assertEquals(222.4f, last.getDistance(), 1f);
        assertEquals(last.getDistance(), parser.getTracks().get(0).getDistance(), 0f);
        assertEquals(102.0, last.getElevation(), 0.0);
        // 2020-05-01T10:01:00Z as epoch milliseconds.
        assertEquals(1588327260000L, last.getTime());
        // the second track starts again from zero
        assertEquals(0f, parser.getTrackPoints().get(3).getDistance(), 0f);
        assertEquals(2L, parser.getTrackPoints().get(4).getTrackId());

        Waypoint waypoint = parser.getWaypoints().get(0);
        assertEquals("Fountain", waypoint.getName());
        // The waypoint is tied to track 1; it lies 0.0021 degrees north of the first point, about
        // 233.5 m from it and a little past the track's end.
        assertEquals(1L, waypoint.getTrackId());
        assertTrue(Math.abs(waypoint.getDistance() - 233.5f) < 2f);
    }

    @Test
    public void aMissingFileIsAnError() {
        GpxParser parser = new GpxParser(new File(folder.getRoot(), "none.gpx").getAbsolutePath());
        parser.parseGpx();
        assertTrue(parser.hasError());
    }
}
