/*
 * Shows an offline Mapsforge map, read from the map file and render theme named in MapOptions, and
 * draws on it a stored or supplied track with start and end markers, waypoint markers, a live
 * route, an active track and a my-location overlay. Options arrive as JSON in the fragment
 * arguments. When the map must zoom to a track's bounding box and no external coordinates are
 * used, onCreate starts a cursor loader, and onLoadFinished splits the rows into track points and
 * waypoints. onCreateView builds the layers and listeners. Fitting the view waits for a known view
 * size through a dimension observer, and a position observer shows or hides waypoints as the zoom
 * crosses 13. onDestroyView releases overlays and observers, while onDestroy also destroys the map
 * view and closes the map file; a null mapView means no map is available, and most public methods
 * then return early.
 */
package it.brivira.rungpstracker.utils.map;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.brivira.rungpstracker.AppState;
import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model3.MapOptions;
import it.brivira.rungpstracker.model3.TrackPoint;
import it.brivira.rungpstracker.model3.Waypoint;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.layers.MyLocationOverlay;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.view.InputListener;

/**
 * Also acts as its own loader callback, so the point query started in onCreate reports back to
 * onCreateLoader and onLoadFinished below.
 */
public class MapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "it.brivira.rungpstracker.utils.b.b";

    /**
     * The order of this projection matters: onLoadFinished reads the columns by index 0 to 5, so
     * reordering it would mix up id, coordinates, type, name and distance.
     */
    private final String[] columns =  {"_id",
                                       "latitude",
                                       "longitude",
                                       "type",
                                       "name",
                                       "distance"};

    /**
     * onMapReady is called synchronously from onCreateView and only when the layers were built, so
     * the listener must be set before the view is created or it is never called.
     */
    public interface MapReadyListener {
        public void onMapReady();
    }

    /**
     * Shared application state: it gives the last location, the live route and the active track
     * points used by updateLocation, initLiveRoute and initActiveTrack.
     */
    final AppState appState = AppState.getInstance();

    /**
     * onUserInteractionStart fires on touch down in MapGestureListener; onUserInteractionEnd fires
     * on single tap up and on every map move or zoom event from the input listener.
     */
    public interface MapInteractionListener {
        void onUserInteractionStart();
        void onUserInteractionEnd();
    }

    private MapOptions mapOptions;
    private MapFile mapFile;

    /**
     * Null whenever no map can be shown: setupLayers sets it to null when the map path is empty or
     * cannot be opened, and destroyMap sets it to null after destroyAll.
     */
    private MapView mapView;

    /**
     * Both observers are kept so they can be removed; a non-null value means already registered,
     * which keeps the register methods from adding a second copy.
     */
    private Observer dimensionObserver;
    private Observer positionObserver;
    /**
     * routePolyline is shared between the stored track drawn by drawTrack and the live route built
     * by initLiveRoute, so clearLiveRoute also removes a drawn stored track.
     */
    private Polyline routePolyline, activeTrackPolyline;

    private ArrayList<TrackPoint> trackPoints;
    private ArrayList<Waypoint> waypoints;
    /**
     * Filled either by setWaypoints, with markers that have no bitmap until attachWaypointIcon
     * sets one, or lazily by addWaypointsToMap; the list survives removeWaypoints so markers can
     * be added again.
     */
    private ArrayList<TappableMarker> waypointMarkers;

    /**
     * nightMode mirrors whether the display filter is INVERT; gotLocation turns true on the first
     * real fix, after which a null location no longer moves the overlay to the map centre.
     */
    private boolean nightMode, gotLocation;

    private TappableMarker.OnMarkerTapListener markerTapListener;

    private InputListener inputListener;

    private Handler handler;
    /**
     * One popup marker shared by all tappable markers; its position and bitmap are replaced on
     * each tap on a different marker.
     */
    private Marker infoMarker;
    private TappableMarker liveRouteMarker;
    private MyLocationOverlay locationOverlay;

    private MapInteractionListener interactionListener;
    private MapReadyListener readyListener;

    /**
     * Starts at 31 and is only ever lowered, to the map file's highest zoom in setupLayers;
     * fitToMapBounds clamps to it.
     */
    private byte maxZoom = 31;
    /**
     * Zero means the zoom is not yet known: the tap listener only recentres when it is non-zero,
     * and onZoomChanged compares new zoom levels against it.
     */
    private byte zoomLevel = 0;

    public MapFragment() {
        inputListener = null;
    }

    /**
     * The options travel as a JSON string under the key "MapOptions", the same key onCreate reads
     * back.
     */
    public static MapFragment newInstance(MapOptions mapOptions) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("MapOptions", mapOptions.toJsonString());
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "create maps forge fragment");
        super.onCreate(savedInstanceState);

        // Bound to the main looper so the position observer can post onZoomChanged onto the main
        // thread, whatever thread the observer is called on.
        handler = new Handler(Looper.getMainLooper());

        mapView = null;
        dimensionObserver = null;
        routePolyline = null;
        activeTrackPolyline = null;
        inputListener = null;
        nightMode = false;
        gotLocation = false;
        positionObserver = null;
        liveRouteMarker = null;

        trackPoints = new ArrayList<TrackPoint>();
        waypoints = new ArrayList<Waypoint>();
        waypointMarkers = new ArrayList<TappableMarker>();

        // The loader with id 1 is started only for a bounding-box zoom over stored data; with
        // external coordinates the host supplies points through setTrackPoints and setWaypoints
        // instead.
        if (getArguments() != null) {
            mapOptions = new MapOptions(getArguments().getString("MapOptions"));
            if (mapOptions.isZoomToBoundingBox() && !mapOptions.isUseExternalCoordinates()) {
                getLoaderManager().initLoader(1, null, this);
            }
        } else {
            Log.w(TAG, "map options non passato");
            // With no arguments mapOptions stays null.
            mapOptions = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        Log.d(TAG, "create maps forge view");

        final View rootView = inflater.inflate(R.layout.maps_forge_map_fragment, container, false);

        // Reset on each new view so the first zoom change is compared from the "unknown" value.
        zoomLevel = 0;

        // Built-in zoom controls are turned off; zooming is left to gestures and to the zoom
        // levels set in code.
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(false);

        // create all layers and add them to the mapView
        setupLayers();

        // setupLayers may have set mapView to null, for an empty or unreadable map path; then no
        // markers, gestures, ready callback or input listener are set up and isMapReady returns
        // false.
        if (mapView != null) {
            // Must run before any TappableMarker is created, because markers capture
            // markerTapListener when they are built; markers created earlier hold a null listener.
            initMarkers();

            Log.d(TAG, "map view creata, imposto gesture listener");
            mapView.setGestureDetector(new GestureDetector(getContext(),
                    new MapGestureListener()));

            if (readyListener != null) {
                readyListener.onMapReady();
            }

            // Both move and zoom events end an interaction; the matching start comes from onDown
            // in MapGestureListener.
            inputListener = new InputListener() {
                @Override
                public void onMoveEvent() {
                    if (interactionListener != null) {
                        interactionListener.onUserInteractionEnd();
                    }
                }

                @Override
                public void onZoomEvent() {
                    if (interactionListener != null) {
                        interactionListener.onUserInteractionEnd();
                    }
                }
            };
            mapView.addInputListener(inputListener);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView mapsforge fragment");
        // Overlays and observers are released while mapView is still valid, since release removes
        // them from its layer list.
        releaseMapObjects();

        super.onDestroyView();

        // Dropping pending messages discards queued onZoomChanged runnables, and the null handler
        // stops the position observer from posting new ones.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy mapsforge fragment");
        // Unlike onDestroyView this also destroys the map view and closes the map file, after
        // which the point lists are emptied.
        destroyMap();
        trackPoints.clear();
        waypoints.clear();
        super.onDestroy();
    }


    /**
     * Replaces any existing info marker with an empty one, removing the old one from the map
     * first, and builds the tap listener that all route, live-route and waypoint markers share.
     */
    private void initMarkers(){
        if (infoMarker != null) {
            if (mapView != null) {
                if (mapView.getLayerManager().getLayers().contains(infoMarker)) {
                    mapView.getLayerManager().getLayers().remove(infoMarker);
                }
            }
            infoMarker.onDestroy();
            infoMarker = null;
        }

        // No position or bitmap yet; both are filled in on the first marker tap.
        infoMarker = new Marker(null, null, 0, 0);

        markerTapListener = new TappableMarker.OnMarkerTapListener() {
            @Override
            public void onMarkerTap(final LatLong geoPoint, String text, String description) {
                Log.d(TAG, "on marker tap, geoPoint: " + geoPoint + " text: " + text
                        + " description: " + description
                        + " threadId: " + Thread.currentThread().getId());
                if (infoMarker != null && mapView != null) {
                    // A tap on a new position moves the popup, draws a fresh bitmap from the text
                    // and description and lifts it; a tap on the position already shown removes
                    // the popup, so repeated taps toggle it.
                    if (geoPoint != null) {
                        // a tap on the marker already shown hides the info marker
                        boolean samePosition = true;

                        // Positions are compared exactly, so only a marker at the identical
                        // coordinates counts as the same one.
                        if (infoMarker.getLatLong() == null ||
                                infoMarker.getLatLong().longitude != geoPoint.longitude ||
                                infoMarker.getLatLong().latitude != geoPoint.latitude) {

                            infoMarker.setLatLong(geoPoint);
                            Drawable d = buildMarkerIcon(text, description);

                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(d);
                            infoMarker.setBitmap(bitmap);

                            boolean isRouteMarker = false;

                            // Route markers are recognised only by their title matching the start,
                            // end or start-end strings that drawTrack and drawLiveRouteStart give
                            // them.
                            if (!TextUtils.isEmpty(text) && (text.equals(getString(R.string.marker_start))
                                    || text.equals(getString(R.string.marker_end))
                                    || text.equals(getString(R.string.marker_start_end)))) {
                                isRouteMarker = true;
                            }

                            // The popup is lifted by half its own bitmap height plus a dp gap: 24
                            // dp for external waypoints, 48 dp for route markers and for stored
                            // data. For a 100 px bitmap that is 50 px plus the converted gap.
                            if (mapOptions.isUseExternalCoordinates() && !isRouteMarker) {
                                infoMarker.setVerticalOffset(-bitmap.getHeight() / 2
                                        - (int) AppUtils.dpToPx(24, getContext()));
                            } else {
                                infoMarker.setVerticalOffset(-bitmap.getHeight() / 2
                                        - (int) AppUtils.dpToPx(48, getContext()));
                            }

                            samePosition = false;
                        }

                        // Already on the map: a tap on the same position removes it, a new
                        // position only needs a redraw; otherwise it is added.
                        if (mapView.getLayerManager().getLayers().contains(infoMarker)) {
                            if (samePosition) {
                                try {
                                    mapView.getLayerManager().getLayers().remove(infoMarker);
                                } catch (Exception e) {
                                    Log.w(TAG, "eccezione rimozione info marker: " + e.getMessage());
                                }
                            } else {
                                infoMarker.requestRedraw();
                            }
                        } else {
                            mapView.getLayerManager().getLayers().add(infoMarker);
                        }

                        // Recentres on the tapped marker at the current zoom only when the popup
                        // moved and the zoom is known, which avoids a jump to zoom 0.
                        if (!samePosition && zoomLevel != 0) {
                            Log.d(TAG, "centro la mappa sul marker, zoom level: " + zoomLevel);
                            mapView.getModel().mapViewPosition.setMapPosition(
                                    new MapPosition(geoPoint, zoomLevel));
                        }
                    }
                }

            }
        };
    }

    /**
     * Removes the input listener, observers, info marker, live-route start marker and location
     * overlay, but keeps mapView, the polylines, waypoint markers and the map file, which
     * destroyMap deals with later. Each reference is set to null in both branches, so a second
     * call does nothing.
     */
    private void releaseMapObjects() {

        Log.d(TAG, "inizio finalize map objects");

        if (mapView != null) {
            if (inputListener != null) {
                Log.d(TAG, "rimuovo input listener");
                mapView.removeInputListener(inputListener);
                inputListener = null;
            }

            if (dimensionObserver != null) {
                Log.d(TAG, "rimuovo dimension change observer");
                mapView.getModel().mapViewDimension.removeObserver(dimensionObserver);
                dimensionObserver = null;
            }

            if (positionObserver != null) {
                Log.d(TAG, "rimuovo position change observer");
                mapView.getModel().mapViewPosition.removeObserver(positionObserver);
                positionObserver = null;
            }

            if (infoMarker != null) {
                Log.d(TAG, "rimuovo info marker");
                if (mapView.getLayerManager().getLayers().contains(infoMarker)) {
                    mapView.getLayerManager().getLayers().remove(infoMarker);
                }
                infoMarker.onDestroy();
                infoMarker = null;
            }

            if (liveRouteMarker != null) {
                Log.d(TAG, "rimuovo live route start marker");

                if (mapView.getLayerManager().getLayers().contains(liveRouteMarker)) {
                    mapView.getLayerManager().getLayers().remove(liveRouteMarker);
                }

                liveRouteMarker.onDestroy();
                liveRouteMarker = null;
            }

            if (locationOverlay != null) {
                Log.d(TAG, "rimuovo my location overlay");

                if (mapView.getLayerManager().getLayers().contains(locationOverlay)) {
                    mapView.getLayerManager().getLayers().remove(locationOverlay);
                }

                locationOverlay.onDestroy();
                locationOverlay = null;
            }
        } else {
            if (infoMarker != null) {
                infoMarker.onDestroy();
                infoMarker = null;
            }

            if (liveRouteMarker != null) {
                liveRouteMarker.onDestroy();
                liveRouteMarker = null;
            }

            if (locationOverlay != null) {
                locationOverlay.onDestroy();
                locationOverlay = null;
            }
        }

        Log.d(TAG, "fine finalize map objects");
    }

    /**
     * Full teardown: removes the same objects as releaseMapObjects, then destroys the map view
     * with all its layers, drops the polylines and the tap listener and closes the map file.
     * Called from onDestroy, normally after releaseMapObjects has already cleared most fields.
     */
    private void destroyMap() {
        Log.d(TAG, "inizio finalize map, threadId: " + Thread.currentThread().getId());

        if (mapView != null) {
            if (inputListener != null) {
                Log.d(TAG, "rimuovo input listener");
                mapView.removeInputListener(inputListener);
                inputListener = null;
            }

            if (dimensionObserver != null) {
                Log.d(TAG, "rimuovo dimension change observer");
                mapView.getModel().mapViewDimension.removeObserver(dimensionObserver);
                dimensionObserver = null;
            }

            if (positionObserver != null) {
                Log.d(TAG, "rimuovo position change observer");
                mapView.getModel().mapViewPosition.removeObserver(positionObserver);
                positionObserver = null;
            }

            if (infoMarker != null) {
                Log.d(TAG, "rimuovo info marker");
                if (mapView.getLayerManager().getLayers().contains(infoMarker)) {
                    mapView.getLayerManager().getLayers().remove(infoMarker);
                }
                infoMarker.onDestroy();
            }

            if (liveRouteMarker != null) {
                Log.d(TAG, "rimuovo live route start marker");

                if (mapView.getLayerManager().getLayers().contains(liveRouteMarker)) {
                    mapView.getLayerManager().getLayers().remove(liveRouteMarker);
                }

                liveRouteMarker.onDestroy();
            }

            if (locationOverlay != null) {
                Log.d(TAG, "rimuovo my location overlay");
                if (mapView.getLayerManager().getLayers().contains(locationOverlay)) {
                    mapView.getLayerManager().getLayers().remove(locationOverlay);
                }
                locationOverlay.onDestroy();
            }

            Log.d(TAG, "destroyAll on mapview iniziato");
            // Runs after the overlays were removed and destroyed one by one, and destroys whatever
            // layers remain, such as the tile renderer, polylines and route markers.
            mapView.destroyAll();
            Log.d(TAG, "destroyAll on mapview completato");

            // The references are cleared only after destroyAll, because the removals above read
            // mapView's layer list.
            mapView = null;
            infoMarker = null;
            locationOverlay = null;
            liveRouteMarker = null;

            if (waypointMarkers != null) {
                waypointMarkers.clear();
            }
        } else {
            if (infoMarker != null) {
                infoMarker.onDestroy();
                infoMarker = null;
            }

            if (liveRouteMarker != null) {
                liveRouteMarker.onDestroy();
                liveRouteMarker = null;
            }

            if (locationOverlay != null) {
                locationOverlay.onDestroy();
                locationOverlay = null;
            }
        }

        routePolyline = null;
        activeTrackPolyline = null;
        markerTapListener = null;

        // A failing close is logged and ignored, and the field is cleared either way so a later
        // call does not close it again.
        if (mapFile != null) {
            try {
                mapFile.close();
            } catch (Exception e) {
                Log.w(TAG, "eccezione chiusura map file su finalize: " + e.getMessage());
            }
            mapFile = null;
        }

        Log.d(TAG, "fine finalize map, threadId: " + Thread.currentThread().getId());
    }

    public boolean isMapReady() {
        return mapView != null;
    }


    /**
     * Accepted only when the options declare external coordinates; a null list is ignored. Old
     * markers are taken off the map, then one marker without bitmap is built per named waypoint
     * and kept off the map until attachWaypointIcon gives it an icon. The marker title is the
     * description and its second line is empty; waypoints with an empty name get no marker.
     */
    public void setWaypoints(ArrayList<Waypoint> waypoints) {
        if (!mapOptions.isUseExternalCoordinates()) {
            Log.d(TAG, "utilizzo coordinate esterne non dichiarato, rifiuto waypoints!");
            return;
        }

        if (waypoints == null) {
            return;
        }

        if (waypointMarkers == null) {
            waypointMarkers = new ArrayList<TappableMarker>();
        }

        removeWaypoints();
        waypointMarkers.clear();

        // The list is kept by reference, so later changes by the caller show up in fitToMapBounds'
        // size check.
        this.waypoints = waypoints;
        for (Waypoint w: waypoints) {
            if (!TextUtils.isEmpty(w.getName())) {
                LatLong geoPoint = new LatLong(w.getLatitude(), w.getLongitude());
                // The marker's position is the key attachWaypointIcon later matches on, by exact
                // latitude and longitude.
                TappableMarker marker = new TappableMarker(geoPoint, null,
                        0, 0,
                        w.getDescription(),
                        "",
                        markerTapListener);
                waypointMarkers.add(marker);
            }
        }
    }

    /**
     * Gives the first marker at exactly the waypoint's coordinates a bitmap from the drawable and
     * puts it on the map, or redraws it if already shown. If no marker matches, nothing changes;
     * with two waypoints at the same spot only the first marker is ever reached.
     */
    public void attachWaypointIcon(Drawable d, Waypoint w) {
        if (mapView == null) {
            Log.d(TAG, "map view null, impossibile associare icona a way point");
            return;
        }

        if (!mapOptions.isUseExternalCoordinates()) {
            Log.d(TAG, "utilizzo coordinate esterne non dichiarato, rifiuto icona waypoint!");
            return;
        }

        for (TappableMarker marker: waypointMarkers) {
            if (marker.getLatLong().latitude == w.getLatitude()
                    && marker.getLatLong().longitude == w.getLongitude()) {

                Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(d);
                marker.setBitmap(bitmap);

                if (!mapView.getLayerManager().getLayers().contains(marker)) {
                    Log.d(TAG, "aggiungo marker esterno, nome: " + w.getName());
                    mapView.getLayerManager().getLayers().add(marker);
                } else {
                    Log.d(TAG, "marker esterno gi\u00e0 presente in mappa, richiedo il redraw dopo modifica bitmap");
                    marker.requestRedraw();
                }

                break;
            }
        }
    }

    /**
     * External track points replace the current list and trigger a fit; updateMapBounds either
     * fits now or waits for the view size.
     */
    public void setTrackPoints(ArrayList<TrackPoint> trackPoints) {
        if (!mapOptions.isUseExternalCoordinates()) {
            Log.d(TAG, "utilizzo coordinate esterne non dichiarato, le rifiuto!");
            return;
        }

        if (trackPoints == null) {
            return;
        }

        this.trackPoints = trackPoints;

        updateMapBounds();
    }

    /**
     * With a map the display filter is the source of truth; without one the last stored flag is
     * returned.
     */
    public boolean isNightMode() {
        if (mapView != null) {
            return mapView.getModel().displayModel.getFilter() == Filter.INVERT;
        } else {
            return nightMode;
        }
    }

    /**
     * A request equal to the current flag does nothing. Otherwise the filter is switched, the flag
     * is read back from the filter, and the location overlay is rebuilt so its colours match the
     * new mode.
     */
    public void setNightMode(boolean active) {
        if (mapView == null) {
            Log.d(TAG, "map view null, impossibile impostare night mode: " + active);
            return;
        }

        if (nightMode != active) {
            if (active) {
                Log.d(TAG, "imposto night mode");
                mapView.getModel().displayModel.setFilter(Filter.INVERT);
            } else {
                Log.d(TAG, "rimuovo night mode");
                mapView.getModel().displayModel.setFilter(Filter.NONE);
            }

            nightMode = mapView.getModel().displayModel.getFilter() == Filter.INVERT;

            updateLocationOverlay();
        } else {
            Log.d(TAG, "night mode richiesto coincide con valore attuale " + active);
        }
    }

    /**
     * Builds a new location marker and accuracy circle whose colours depend on nightMode, then
     * replaces the old overlay: it is removed and destroyed before the new one is added, so the
     * overlay ends up last in the layer list.
     */
    private void updateLocationOverlay() {
        Drawable d = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_my_location);

        Marker markerLocation = new Marker(null, AndroidGraphicFactory.convertToBitmap(d), 0, 0);
        Circle circleLocation = null;

        // Colours use the Mapsforge alpha, red, green, blue order; night mode takes a lighter
        // translucent fill with an opaque border, day mode a faint fill with a semi-transparent
        // border.
        if (nightMode) {
            circleLocation = new Circle(null, 0,
                createLinePaintStatic(AndroidGraphicFactory.INSTANCE.createColor(100, 204, 204, 204),
                        0, Style.FILL),
                createLinePaintStatic(AndroidGraphicFactory.INSTANCE.createColor(255, 255, 255, 255),
                        2, Style.STROKE));
        } else {
            circleLocation = new Circle(null, 0,
                    createLinePaintStatic(AndroidGraphicFactory.INSTANCE.createColor(25, 0, 0, 255),
                            0, Style.FILL),
                    createLinePaintStatic(AndroidGraphicFactory.INSTANCE.createColor(80, 0, 0, 255),
                            2, Style.STROKE));
        }

        if (locationOverlay != null) {
            if (mapView.getLayerManager().getLayers().contains(locationOverlay)) {
                mapView.getLayerManager().getLayers().remove(locationOverlay);
            }
            locationOverlay.onDestroy();
            locationOverlay = null;
        }

        locationOverlay = new MyLocationOverlay(markerLocation, circleLocation);
        mapView.getLayerManager().getLayers().add(locationOverlay);
    }



    /**
     * Chooses the render theme, opens the map file, adds the tile renderer layer and, if the map
     * follows the location, the location overlay. When the map path is empty or the file cannot be
     * opened, mapFile and mapView are set to null and no layers are added.
     */
    protected void setupLayers() {

        XmlRenderTheme xmlRenderTheme = null;

        // An empty style path means the built-in default theme; a style that fails to load also
        // falls back to it.
        try {
            if (TextUtils.isEmpty(mapOptions.getStylePath())) {
                xmlRenderTheme = InternalRenderTheme.DEFAULT;
            } else {
                xmlRenderTheme = new ExternalRenderTheme(mapOptions.getStylePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione creazione render theme, uso default: " + e.getMessage());
            xmlRenderTheme = InternalRenderTheme.DEFAULT;
        }

        if (!TextUtils.isEmpty(mapOptions.getMapPath())) {
            try {
                mapFile = new MapFile(mapOptions.getMapPath());
            } catch (Exception e) {
                Log.w(TAG, "eccezione apertura map file: " + e.getMessage() + " path: " + mapOptions.getMapPath());
                mapFile = null;
                mapView = null;
                return;
            }

            // Lowers the zoom limit to the file's own maximum: for a file going up to 20, maxZoom
            // becomes 20, so fits never go deeper than the data.
            if (mapFile.getMapFileInfo().zoomLevelMax < maxZoom) {
                maxZoom = mapFile.getMapFileInfo().zoomLevelMax;
            }

            mapView.setZoomLevelMax(maxZoom);

            TileCache tileCache = AndroidUtil.createTileCache(getActivity(), "maps_forge_map_fragment",
                    mapView.getModel().displayModel.getTileSize(), 1f,
                    mapView.getModel().frameBufferModel.getOverdrawFactor());

            // The tile layer is added first, so every overlay added later is drawn above it.
            mapView.getLayerManager().getLayers().add(AndroidUtil.createTileRendererLayer(
                                                                       tileCache,
                                                                       mapView.getModel().mapViewPosition,
                                                                       mapFile, xmlRenderTheme));

            if (mapOptions.isFollowLocation()) {
                updateLocationOverlay();
                // Places the overlay straight away; with no last location yet, updateLocation puts
                // it at the centre of the map file's bounding box.
                updateLocation(appState.getLastLocation(), true);
            } else {
                locationOverlay = null;
            }

            // The flag starts false for a new view; a later setNightMode(true) then differs from
            // it and applies the filter.
            nightMode = false;

            Log.d(TAG, "create layers terminato");

        } else {
            mapFile = null;
            mapView = null;

            Log.w(TAG, "map file non esiste impossibile creare layers");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "on resume");

        // Fitting is repeated on every resume, and with follow-location the map recentres on the
        // last known location.
        if (mapOptions.isZoomToMapBounds() || mapOptions.isZoomToBoundingBox()) {
            updateMapBounds();
        }

        if (mapOptions.isFollowLocation()) {
            updateLocation(appState.getLastLocation(), true);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "on pause");
    }

    /**
     * Removes the live-route start marker and the route polyline; the active track polyline is
     * left untouched.
     */
    public void clearLiveRoute() {
        if (mapView == null) {
            Log.d(TAG, "impossibile pulire live route, map view null");
            return;
        }

        if (liveRouteMarker != null) {
            if (mapView.getLayerManager().getLayers().contains(liveRouteMarker)) {
                mapView.getLayerManager().getLayers().remove(liveRouteMarker);
            }

            liveRouteMarker.onDestroy();
            liveRouteMarker = null;
        }

        if (routePolyline != null) {
            if (mapView.getLayerManager().getLayers().contains(routePolyline)) {
                mapView.getLayerManager().getLayers().remove(routePolyline);
            }
            routePolyline = null;
        }
    }


    /**
     * Replaces the route's start marker with an orange one at the first route point and puts the
     * location overlay back on top. The marker's y offset is minus half the bitmap height plus 4
     * dp.
     */
    private void drawLiveRouteStart(com.google.android.gms.maps.model.LatLng start) {
        if (mapView == null) {
            return;
        }

        if (liveRouteMarker != null) {
            if (mapView.getLayerManager().getLayers().contains(liveRouteMarker)) {
                mapView.getLayerManager().getLayers().remove(liveRouteMarker);
            }

            liveRouteMarker.onDestroy();
            liveRouteMarker = null;
        }

        Drawable d = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_orange);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(d);

        LatLong geoPoint = new LatLong(start.latitude, start.longitude);
        int posY = -bitmap.getHeight() / 2 + (int) AppUtils.dpToPx(4, getContext());
        liveRouteMarker = new TappableMarker(geoPoint, bitmap, 0, posY,
                getString(R.string.marker_start), "", markerTapListener);
        mapView.getLayerManager().getLayers().add(liveRouteMarker);

        // Removing and adding the overlay again moves it to the end of the layer list, above the
        // new marker.
        if (mapView.getLayerManager().getLayers().contains(locationOverlay)) {
            mapView.getLayerManager().getLayers().remove(locationOverlay);
        }

        mapView.getLayerManager().getLayers().add(locationOverlay);
    }


    /**
     * Only for maps that follow the location. Rebuilds the live route from scratch: clears the old
     * one, builds a polyline from the route returned for a null location, adds a start marker when
     * the route has points and keeps the location overlay on top.
     */
    public void initLiveRoute() {
        if (mapView == null) {
            Log.d(TAG, "impossibile inizializzare live route, map view null");
            return;
        }

        if (!mapOptions.isFollowLocation()) {
            return;
        }

        Log.d(TAG, "inizializzo live route");

        clearLiveRoute();

        ArrayList<com.google.android.gms.maps.model.LatLng> route = appState.getRoute((Location) null);

        // The stroke width scales with the display: with a scale factor of 1.5 the width is
        // (int)(6 * 1.5) = 9 px.
        float scale = mapView.getModel().displayModel.getScaleFactor();
        Paint paint = createLinePaint(0xffff00ff, (int)(6 * scale), Style.STROKE);

        routePolyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);

        List<LatLong> geoPoints = new ArrayList<LatLong>();
        for (com.google.android.gms.maps.model.LatLng lng: route) {
            geoPoints.add(new LatLong(lng.latitude, lng.longitude));
        }

        routePolyline.setPoints(geoPoints);

        mapView.getLayerManager().getLayers().add(routePolyline);

        if (route.size() > 0) {
            drawLiveRouteStart(route.get(0));
        }

        if (mapView.getLayerManager().getLayers().contains(locationOverlay)) {
            mapView.getLayerManager().getLayers().remove(locationOverlay);
        }

        mapView.getLayerManager().getLayers().add(locationOverlay);
    }


    /**
     * Replaces any previous active-track polyline with one built from the shared active track
     * points, coloured for the current night mode. Since it is added after the location overlay,
     * it is drawn above it; nothing is added when there are no points.
     */
    public void initActiveTrack() {
        if (mapView == null) {
            Log.d(TAG, "impossibile inizializzare active track, map view null");
            return;
        }

        if (!mapOptions.isFollowLocation()) {
            return;
        }

        if (activeTrackPolyline != null) {
            if (mapView.getLayerManager().getLayers().contains(activeTrackPolyline)) {
                mapView.getLayerManager().getLayers().remove(activeTrackPolyline);
            }

            activeTrackPolyline = null;
        }

        ArrayList<TrackPoint> trackPoints = appState.getActiveTrackPoints();

        if (trackPoints.size() > 0) {
            Log.d(TAG, "inizializzo active track night mode: " + nightMode);

            float scale = mapView.getModel().displayModel.getScaleFactor();

            int color = 0;
            if (nightMode) {
                color = android.support.v4.content.ContextCompat.getColor(getContext(),
                        R.color.active_track_polyline_night);
            } else {
                color = android.support.v4.content.ContextCompat.getColor(getContext(),
                        R.color.active_track_polyline_normal);
            }

            // With a scale factor of 2 the stroke is (int)(7 * 2) = 14 px, one step wider than the
            // route line at the same scale.
            Paint paint = createLinePaint(color, (int)(7 * scale), Style.STROKE);

            activeTrackPolyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);

            List<LatLong> geoPoints = new ArrayList<LatLong>();
            for (TrackPoint p: trackPoints) {
                geoPoints.add(new LatLong(p.getLatitude(), p.getLongitude()));
            }

            activeTrackPolyline.setPoints(geoPoints);

            Log.d(TAG, "aggiungo active track a mappa, numero punti: " + trackPoints.size());
            mapView.getLayerManager().getLayers().add(activeTrackPolyline);
        } else {
            Log.d(TAG, "nessuno active track da aggiungere a mappa");
        }

    }

    /**
     * Tries an animated move first and falls back to an immediate setCenter if the animation
     * throws; null input or a missing map does nothing.
     */
    private void centerOn(LatLong latLong) {
        if (mapView == null) {
            return;
        }

        if (latLong == null) {
            return;
        }

        try {
            mapView.getModel().mapViewPosition.animateTo(latLong);
        } catch (Exception e) {
            Log.w(TAG, "eccezione animazione a posizione, uso metodo senza animazione: "
                    + e.getMessage());
            mapView.setCenter(latLong);
        }
    }

    /**
     * Moves the location overlay, optionally recentres, and extends the live route, only when the
     * map follows the location. Before the first real fix a null location puts the overlay at the
     * map file's centre with a 1000 accuracy radius; once a fix arrived, a null location leaves
     * the overlay where it is.
     */
    public void updateLocation(Location location, boolean center) {
        if (mapView == null) {
            return;
        }

        if (locationOverlay == null) {
            return;
        }

        if (mapOptions.isFollowLocation()) {
            if (location == null) {
                if (mapFile != null && !gotLocation) {
                    LatLong latLong = mapFile.boundingBox().getCenterPoint();
                    locationOverlay.setPosition(latLong.latitude, latLong.longitude, 1000);
                    if (center) {
                        centerOn(latLong);
                    }
                }
            } else {
                gotLocation = true;
                locationOverlay.setPosition(location.getLatitude(), location.getLongitude(),
                        location.getAccuracy());
                if (center) {
                    centerOn(new LatLong(location.getLatitude(), location.getLongitude()));
                }
            }

            // The live route only grows while location updates are active and a route polyline
            // exists, that is after initLiveRoute or drawTrack.
            if (routePolyline != null && appState.isLocationUpdatesActive()) {
                ArrayList<com.google.android.gms.maps.model.LatLng> route = appState.getRoute(location);

                // add to routePolyline only the geopoints not already present
                for (com.google.android.gms.maps.model.LatLng lng : route) {
                    LatLong latLong = new LatLong(lng.latitude, lng.longitude);
                    // Each route point is checked against the whole polyline, so points already
                    // drawn are skipped and only new ones are appended in route order.
                    if (!routePolyline.getLatLongs().contains(latLong)) {
                        routePolyline.addPoint(latLong);
                    }
                }

                // Draws the start marker late when the route had no points at initLiveRoute time
                // but has some now.
                if (liveRouteMarker == null && route.size() > 0) {
                    drawLiveRouteStart(route.get(0));
                }
            }

            // Centring also forces zoom 17, after the move above.
            if (center) {
                mapView.setZoomLevel((byte) 17);
            }
        }
    }

    /**
     * Returns false only when a fit is requested but the view size is not yet known;
     * updateMapBounds then registers the dimension observer to retry. Zoom-to-map-bounds fits the
     * whole map file; zoom-to-bounding-box draws the stored track and handles its waypoints; with
     * neither option the current zoom is simply recorded.
     */
    private boolean fitToMapBounds() {
        if (mapView == null) {
            Log.w(TAG, "map view null, impossibile fare fit to map bounds");
            return true;
        }

        if (mapOptions.isZoomToMapBounds() || mapOptions.isZoomToBoundingBox()) {
            Log.d(TAG, "fit to map bounds, get dimension");
            Dimension dimension = mapView.getModel().mapViewDimension.getDimension();
            if (dimension != null) {
                Log.d(TAG, "nuova dimension con la quale effettuare fit to bounds: "
                        + dimension.width + "x" + dimension.height);

                if (mapOptions.isZoomToMapBounds()) {
                    byte zoomLevel = LatLongUtils.zoomForBounds(dimension, mapFile.boundingBox(),
                            mapView.getModel().displayModel.getTileSize());

                    // Zooms two levels deeper than zoomForBounds suggests, then clamps: a
                    // suggested 10 becomes 12, and with maxZoom 11 it ends at 11.
                    zoomLevel = (byte)(zoomLevel + 1);
                    zoomLevel = (byte)(zoomLevel + 1);

                    if (zoomLevel > maxZoom) {
                        zoomLevel = maxZoom;
                    }

                    this.zoomLevel = zoomLevel;

                    mapView.getModel().mapViewPosition.setMapPosition(
                            new MapPosition(mapFile.boundingBox().getCenterPoint(), zoomLevel));

                    Log.d(TAG, "fitMapToBounds completato, zoom a map bounds, zoom level: " + zoomLevel);
                } else if (mapOptions.isZoomToBoundingBox() && trackPoints.size() > 0) {
                    drawTrack(true);

                    if (waypoints.size() > 0) {
                        // External waypoints are shown directly once they have icons; loaded
                        // waypoints wait for the position observer, which shows them only at zoom
                        // 13 or deeper.
                        if (mapOptions.isUseExternalCoordinates()) {
                            addExternalWaypoints();
                        } else {
                            registerPositionObserver();
                        }
                    }
                } else {
                    Log.d(TAG, "nessuna operazione possibile su fitMapToBounds, numero coordinate: " + trackPoints.size());
                }

                return true;
            }
        } else {
            // Storing the current zoom makes it known, so marker taps can recentre at this zoom.
            zoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
            Log.w(TAG, "get zoom to map bounds e to bouding box non abilitato");
            return true;
        }

        return false;
    }

    /**
     * Inflates the marker_info layout, fills the title, hides the description row when it is
     * empty, and renders the view into a bitmap drawable used as the popup image.
     */
    private Drawable buildMarkerIcon(String text, String description) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View frameLayout = inflater.inflate(R.layout.marker_info, null);

        TextView textViewInfo = (TextView) frameLayout.findViewById(R.id.textViewInfo);
        TextView textViewDescription = (TextView) frameLayout.findViewById(R.id.textViewDescription);

        textViewInfo.setText(text);
        if (TextUtils.isEmpty(description)) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(description);
            textViewDescription.setVisibility(View.VISIBLE);
        }

        Drawable drawable = new BitmapDrawable(getResources(),
                AppUtils.captureView(getContext(), frameLayout));

        return drawable;
    }

    /**
     * The observer refits on every later size change as well, not only the first, and its return
     * value is ignored; it stays registered until release or destroy.
     */
    private void registerDimensionObserver() {
        if (mapView == null) {
            return;
        }

        if (dimensionObserver == null) {
            Log.d(TAG, "creo map view dimension change observer, threadId: " + Thread.currentThread().getId());
            dimensionObserver = new Observer() {
                @Override
                public void onChange() {
                    Log.d(TAG, "map view dimension changed, threadId: " + Thread.currentThread().getId());
                    fitToMapBounds();
                }
            };
            mapView.getModel().mapViewDimension.addObserver(dimensionObserver);
        } else {
            Log.d(TAG, "map dimension change observer precedentemente creato");
        }
    }

    /**
     * Fires on every position change, including plain pans, but onZoomChanged ignores calls whose
     * zoom equals the stored one, so only zoom changes have an effect.
     */
    private void registerPositionObserver() {
        if (mapView == null) {
            return;
        }

        if (positionObserver == null) {
            Log.d(TAG, "creo map view position change observer");
            positionObserver = new Observer() {
                @Override
                public void onChange() {
                    // The zoom is read inside the observer and handed to the posted runnable, so
                    // the main thread sees the value from the moment of the change.
                    final byte newZoom = mapView.getModel().mapViewPosition.getZoomLevel();
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onZoomChanged(newZoom);
                            }
                        });
                    }
                }
            };
            mapView.getModel().mapViewPosition.addObserver(positionObserver);
        }
    }

    /**
     * Builds the track polyline once from trackPoints and, the first time it is added to the map,
     * adds start and end markers; then optionally zooms to the polyline's bounding box. Any
     * exception, such as from an empty trackPoints list, is logged and the rest of the step is
     * skipped.
     */
    private void drawTrack(boolean zoom) {
        try {
            if (routePolyline == null) {
                float scale = mapView.getModel().displayModel.getScaleFactor();

                Log.d(TAG, "creo nuova polyline, scale factor: " + scale);
                Paint paint = createLinePaint(0xffff00ff, (int)(6 * scale), Style.STROKE);
                routePolyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);

                List<LatLong> geoPoints = new ArrayList<LatLong>();
                for (TrackPoint p: trackPoints) {
                    geoPoints.add(new LatLong(p.getLatitude(), p.getLongitude()));
                }

                routePolyline.setPoints(geoPoints);
            }

            if (!mapView.getLayerManager().getLayers().contains(routePolyline)) {
                mapView.getLayerManager().getLayers().add(routePolyline);

                // The start and end markers are not kept in fields, so they leave the map only
                // through destroyAll.
                TrackPoint start = trackPoints.get(0);
                TrackPoint end = trackPoints.get(trackPoints.size() - 1);

                // These Location objects exist only to use distanceTo; the provider name plays no
                // part in it.
                Location locStart = new Location("FAKE_PROVIDER");
                locStart.setLatitude(start.getLatitude());
                locStart.setLongitude(start.getLongitude());

                Location locEnd = new Location("FAKE_PROVIDER");
                locEnd.setLatitude(end.getLatitude());
                locEnd.setLongitude(end.getLongitude());

                // Start and end closer than 30 m share one start-end marker: points 25 m apart get
                // one marker, points 40 m apart get an orange start and a green end.
                boolean sameStartEnd = locStart.distanceTo(locEnd) < 30;

                if (!sameStartEnd) {
                    Drawable d = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_orange);
                    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(d);

                    LatLong geoPoint = new LatLong(start.getLatitude(), start.getLongitude());
                    int posY = -bitmap.getHeight()/2 + (int)AppUtils.dpToPx(4, getContext());
                    TappableMarker markerStart = new TappableMarker(geoPoint, bitmap, 0, posY,
                            getString(R.string.marker_start),
                            "",
                            markerTapListener);

                    geoPoint = new LatLong(end.getLatitude(), end.getLongitude());

                    d = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_green);
                    bitmap = AndroidGraphicFactory.convertToBitmap(d);

                    posY = -bitmap.getHeight()/2 + (int)AppUtils.dpToPx(4, getContext());
                    TappableMarker markerEnd = new TappableMarker(geoPoint, bitmap, 0, posY,
                            getString(R.string.marker_end),
                            "",
                            markerTapListener);
                    mapView.getLayerManager().getLayers().add(markerStart);
                    mapView.getLayerManager().getLayers().add(markerEnd);
                } else {
                    Drawable d = android.support.v4.content.ContextCompat.getDrawable(getContext(),
                            R.drawable.ic_marker_orange);
                    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(d);

                    LatLong geoPoint = new LatLong(start.getLatitude(), start.getLongitude());
                    int posY = -bitmap.getHeight() / 2 + (int) AppUtils.dpToPx(4, getContext());
                    TappableMarker markerStart = new TappableMarker(geoPoint, bitmap, 0, posY,
                            getString(R.string.marker_start_end),
                            "",
                            markerTapListener);
                    mapView.getLayerManager().getLayers().add(markerStart);
                }
            }

            // The box is built from the polyline's points, so it matches exactly what is drawn.
            BoundingBox boundingBox = new BoundingBox(routePolyline.getLatLongs());

            if (zoom) {
                Log.d(TAG, "inizio zoom to bounding");
                // This zoom is not clamped to maxZoom, unlike the map-bounds fit.
                byte zoomLevel = LatLongUtils.zoomForBounds(mapView.getModel().mapViewDimension.getDimension(),
                        boundingBox, mapView.getModel().displayModel.getTileSize());

                mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(), zoomLevel));

                // For loaded data the new zoom is passed to onZoomChanged directly, so waypoints
                // appear at once when the fit lands at zoom 13 or deeper.
                if (!mapOptions.isUseExternalCoordinates()) {
                    onZoomChanged(zoomLevel);
                }

                Log.d(TAG, "addCoordinateBoundingToMap completato, zoom a bounding box, " +
                        "zoom level: " + zoomLevel);
            } else {
                Log.d(TAG, "addCoordinateBoundingToMap completato, zoom non necessario");
            }

        } catch (Exception e) {
            Log.w(TAG, "eccezione disegno percorso su mappa: " + e.getMessage());
        }
    }

    /**
     * Puts on the map the external waypoint markers that already have a bitmap, adding them
     * without an immediate redraw and redrawing those already shown; markers still waiting for
     * attachWaypointIcon are skipped.
     */
    private void addExternalWaypoints() {
        try {
            if (mapView == null) {
                Log.w(TAG, "map view null, impossibile aggiungere way points");
                return;
            }

            if (waypointMarkers == null || waypointMarkers.size() == 0) {
                Log.d(TAG, "nessun waypoint esterno da aggiungere");
                return;
            }

            for (TappableMarker marker: waypointMarkers) {
                if (marker.getBitmap() != null) {
                    if (!mapView.getLayerManager().getLayers().contains(marker)) {
                        mapView.getLayerManager().getLayers().add(marker, false);
                    } else {
                        marker.requestRedraw();
                    }
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "eccezione aggiunta waypoints esterni a mappa: " + e.getMessage());
            // A message-less exception would log nothing useful, so its stack trace is printed.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds blue waypoint markers from the loaded waypoints once, then adds any not yet on the
     * map and redraws all layers a single time. Each marker shows the waypoint name and its
     * distance; waypoints with an empty name are skipped.
     */
    private void addWaypointsToMap() {
        try {
            if (mapView == null) {
                Log.w(TAG, "map view null, impossibile aggiungere way points");
                return;
            }

            if (waypoints == null || waypoints.size() == 0) {
                Log.d(TAG, "nessun waypoint da aggiungere");
                return;
            }

            if (waypointMarkers == null) {
                waypointMarkers = new ArrayList<TappableMarker>();
            }

            if (waypointMarkers.size() == 0) {
                Log.d(TAG, "popolo lista waypoints, threadId: " + Thread.currentThread().getId());

                Drawable d = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_blue);
                Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(d);

                for (Waypoint w : waypoints) {
                    if (!TextUtils.isEmpty(w.getName())) {
                        LatLong geoPoint = new LatLong(w.getLatitude(), w.getLongitude());
                        String distance;
                        // Unit 0 shows kilometres, metres divided by 1000, so 2500 m becomes 2.5
                        // before formatting; any other unit converts metres to miles.
                        if (mapOptions.getUnityOfDistance() == 0) {
                            distance = TrackerUtils.formatDecimal(w.getDistance() / 1000.0F, false) + " "
                                    + getString(R.string.km_abbreviation);
                        } else {
                            distance = TrackerUtils.formatDecimal(
                                            TrackerUtils.metersToMiles(w.getDistance()), false)
                                            + " " + getString(R.string.mi_abbreviation);
                        }
                        // The same offset for every marker, minus half the shared bitmap height
                        // plus 4 dp, since all use one bitmap.
                        int posY = -bitmap.getHeight() / 2 + (int) AppUtils.dpToPx(4, getContext());
                        TappableMarker marker = new TappableMarker(geoPoint, bitmap, 0, posY,
                                w.getName(),
                                distance,
                                markerTapListener);
                        waypointMarkers.add(marker);
                    }
                }
            }

            // Adding with false skips a redraw per marker; the one redrawLayers call below
            // repaints them all together.
            for (TappableMarker marker: waypointMarkers) {
                if (!mapView.getLayerManager().getLayers().contains(marker)) {
                    mapView.getLayerManager().getLayers().add(marker, false);
                }
            }

            mapView.getLayerManager().redrawLayers();
        } catch (Exception e) {
            Log.w(TAG, "eccezione aggiunta waypoints a mappa: " + e.getMessage());
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes every waypoint marker and the info popup off the map, without a redraw per removal,
     * then redraws once. The marker list is kept, so addWaypointsToMap or addExternalWaypoints can
     * put the same markers back.
     */
    private void removeWaypoints() {
        if (mapView != null && waypointMarkers != null) {
            for (TappableMarker marker: waypointMarkers) {
                if (mapView.getLayerManager().getLayers().contains(marker)) {
                    try {
                        mapView.getLayerManager().getLayers().remove(marker, false);
                    } catch (Exception e) {
                        Log.w(TAG, "eccezione rimozione marker: " + e.getMessage()
                                + " threadId: " + Thread.currentThread().getId());
                    }
                }
            }

            if (infoMarker != null) {
                try {
                    if (mapView.getLayerManager().getLayers().contains(infoMarker)) {
                        mapView.getLayerManager().getLayers().remove(infoMarker);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione rimozione info marker");
                }
            }

            mapView.getLayerManager().redrawLayers();
        }
    }

    /**
     * Waypoints appear when the zoom crosses up to 13 or deeper and disappear when it crosses back
     * below 13: 12 to 14 adds them, 14 to 12 removes them, 13 to 15 changes nothing. From the
     * initial 0, any first zoom of 13 or more adds them.
     */
    private void onZoomChanged(byte newZoom) {
        if (newZoom != zoomLevel) {
            Log.d(TAG, "zoom level changed, actual: " + newZoom
                    + " previous: " + zoomLevel + " threadId: " + Thread.currentThread().getId());

            if (zoomLevel < 13 && newZoom >= 13) {
                addWaypointsToMap();
            } else if (zoomLevel >= 13 && newZoom < 13) {
                removeWaypoints();
            }

            zoomLevel = newZoom;
        }
    }

    /**
     * Single entry point for fitting: used by setTrackPoints, onResume and onLoadFinished.
     */
    private void updateMapBounds() {
        if (mapView == null) {
            Log.d(TAG, "impossibile impostare map bounds, map view null");
            return;
        }

        if (!fitToMapBounds()) {
            // la dimensione della view non è ancora disponibile,
            // registro il dimension observer per ripetere il fit quando cambia
            registerDimensionObserver();
        }
    }

    /**
     * Builds a Mapsforge paint with the given colour, stroke width and style; used for the route
     * and active-track polylines.
     */
    private Paint createLinePaint(int color, int strokeWidth, Style style){
        Paint linePaint = AndroidGraphicFactory.INSTANCE.createPaint();
        linePaint.setColor(color);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(style);
        return linePaint;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "creo loader id: " + id);
        // Queries every point row of the configured track; the track id is concatenated into the
        // selection, and no selection arguments or sort order are passed.
        return new android.support.v4.content.CursorLoader(
                getContext().getApplicationContext(),
                RunGpsContentProvider.POINTS_URI,
                columns,
                "track_id=" + mapOptions.getTrackId(),
                null,
                null);
    }

    /**
     * Each row becomes a track point when its type is 0 and a waypoint otherwise, with a null name
     * read as empty and a null distance as 0. Both lists are emptied first, so a reload replaces
     * them; an empty cursor leaves them as they were but still triggers the fit.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        Log.d(TAG, "loader finished, id: " + id);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                long pointId;
                double latitude;
                double longitude;
                float distance;
                int type;
                String name;

                if (trackPoints == null) {
                    trackPoints = new ArrayList<TrackPoint>();
                }
                trackPoints.clear();

                if (waypoints == null) {
                    waypoints = new ArrayList<Waypoint>();
                }
                waypoints.clear();

                do {
                    pointId = cursor.getLong(0);
                    latitude = cursor.getDouble(1);
                    longitude = cursor.getDouble(2);
                    type = cursor.getInt(3);

                    name = "";
                    if (!cursor.isNull(4)) {
                        name = cursor.getString(4);
                    }

                    distance = 0;
                    if (!cursor.isNull(5)) {
                        distance = cursor.getFloat(5);
                    }

                    if (type == 0) {
                        TrackPoint trackPoint = new TrackPoint();
                        trackPoint.setTrackId(mapOptions.getTrackId());
                        trackPoint.setPointId(pointId);
                        trackPoint.setLatitude(latitude);
                        trackPoint.setLongitude(longitude);
                        trackPoint.setDistance(distance);
                        trackPoints.add(trackPoint);
                    } else {
                        Waypoint waypoint = new Waypoint();
                        waypoint.setTrackId(mapOptions.getTrackId());
                        waypoint.setPointId(pointId);
                        waypoint.setLatitude(latitude);
                        waypoint.setLongitude(longitude);
                        waypoint.setName(name);
                        waypoint.setDistance(distance);
                        waypoints.add(waypoint);
                    }

                } while (cursor.moveToNext());
            }

            updateMapBounds();
        } catch (Exception e) {
            Log.w(TAG, "eccezione async query completed: " + e.getMessage());
            // On failure both lists are emptied, so a half-read track is never drawn.
            trackPoints.clear();
            waypoints.clear();
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
        Log.d(TAG, "loader reset! id: " + cursorLoader.getId());
    }

    /**
     * Reports touches to the interaction listener only; both handlers return false, so the events
     * are not marked as consumed.
     */
    private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "map interation detected");
            if (interactionListener != null) {
                interactionListener.onUserInteractionStart();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "map single tap up");
            if (interactionListener != null) {
                interactionListener.onUserInteractionEnd();
            }
            return false;
        }
    }

    /**
     * Read on each event, so the listener can be set or replaced at any time.
     */
    public void setInteractionListener(MapInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Must be set before onCreateView runs, because the ready callback fires only there.
     */
    public void setReadyListener(MapReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * Same as createLinePaint but static; updateLocationOverlay uses it for the accuracy circle's
     * fill and border.
     */
    private static Paint createLinePaintStatic(int color, int strokeWidth, Style style){
        Paint linePaint = AndroidGraphicFactory.INSTANCE.createPaint();
        linePaint.setColor(color);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(style);
        return linePaint;
    }
}
