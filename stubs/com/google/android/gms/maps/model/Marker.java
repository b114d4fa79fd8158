// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): a marker that GoogleMap keeps in its list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final MarkerOptions options;
	private final List<Marker> owner;
	private Object tag;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		// Keeps the options object, so editing it later changes this marker, while real markers
		// copy them.
		this.options = options;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public float getRotation() {
		return options.getRotation();
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void remove() {
		owner.remove(this);
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
