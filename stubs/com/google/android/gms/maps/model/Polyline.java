// Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline): a line that GoogleMap keeps in its list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> owner;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.options = options;
		this.owner = owner;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public int getColor() {
		return options.getColor();
	}

	public void remove() {
		owner.remove(this);
	}
}
