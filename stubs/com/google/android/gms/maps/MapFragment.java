// Stand-in for Google Maps (play-services-maps) MapFragment, written for this project's build and
// Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A platform fragment holding one GoogleMap. Its view draws the map; a tap on a marker clicks it
 * and a long press on a draggable marker drags it in place. getMapAsync calls back on the main
 * thread.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MapFragment() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        map.attachContext(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvas view = new MapCanvas(inflater.getContext(), map);
        map.attach(inflater.getContext(), view);
        return view;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            map.detach(view);
        }
        super.onDestroyView();
    }

    /** The map's view: draws the map and turns taps and long presses into marker events. */
    static final class MapCanvas extends View {
        private final GoogleMap map;
        private final GestureDetector gestures;

        MapCanvas(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            this.gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return map.onTap((int) e.getX(), (int) e.getY());
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    map.onLongPress((int) e.getX(), (int) e.getY());
                }
            });
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            map.draw(canvas, getWidth(), getHeight());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            map.onViewSizeChanged();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestures.onTouchEvent(event) || super.onTouchEvent(event);
        }
    }
}
