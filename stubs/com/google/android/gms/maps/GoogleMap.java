// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap): draws nothing; keeps its markers, polylines and
// last camera update so that tests can read them (getMarkers, getPolylines, getCamera), and clickMarker plays a tap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraUpdate camera;
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void animateCamera(CameraUpdate update) {
		// Applied at once, as moveCamera is; Google Maps animates the move.
		camera = update;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/** For tests: the markers now on the map. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** For tests: the polylines now on the map. */
	public List<Polyline> getPolylines() {
		return polylines;
	}

	/** For tests: the last camera update given. */
	public CameraUpdate getCamera() {
		return camera;
	}

	/** For tests: a tap on a marker; as on the real map, its info window shows unless the listener consumes the tap. */
	public boolean clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return true;
		}
		// The camera stays put, whereas a default tap in Google Maps also centres it on the
		// marker.
		marker.showInfoWindow();
		return false;
	}
}
