package it.brivira.rungpstracker.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * wrapper del fragment della mappa in modo da poter rilevare
 * il tocco sulla mappa
 */
public class MapTouchFragment extends com.google.android.gms.maps.SupportMapFragment {

    /**
     * The listener is called on touch start and end. It may be null, in which case touches are not
     * reported.
     */
    private TouchListener listener;

    public static MapTouchFragment newInstance() {
        return new MapTouchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A transparent overlay covering the whole map is added last, so it sits on top and sees
        // each touch first. It matches the parent in both width and height.
        TouchOverlay touchOverlay = new TouchOverlay(getActivity());
        touchOverlay.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        // If the parent creates no view, no overlay is added and the listener is never called.
        if (rootView != null) {
            ((ViewGroup) rootView).addView(touchOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return rootView;
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public interface TouchListener {
        void onTouch();
    }

    /**
     * sovrascrivo l'oggetto FrameLayout per intercettare gli eventi di tocco
     * sulla mappa e notificarli al listener
     */
    public class TouchOverlay extends FrameLayout {
        public TouchOverlay(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Unmasked getAction() matches only the first pointer going down and the last one
            // going up. A single tap therefore calls onTouch twice, and moves are not reported.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        listener.onTouch();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        listener.onTouch();
                    }
                    break;
            }
            // The event is passed on to super instead of being consumed, which leaves the gestures
            // to the map beneath the overlay.
            return super.dispatchTouchEvent(ev);
        }
    }
}
