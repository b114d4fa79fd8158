package com.zalrolia.sgflight.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one radar flight: airline, aircraft, both airports, the scheduled, real and
 * estimated times (epoch seconds, 0 when unknown) and the trail.
 */
public class FlightRecord {
	private FlightTracker tracker;
	private String title;
	private String reference;
	private Waypoint departurePoint;
	private Waypoint arrivalPoint;
	private long startTime;
	private long endTime;
	private long createdAt;
	private long updatedAt;
	private long lastSeen;
	private long expiresAt;
	private final Areas areas = new Areas();

	public FlightTracker getTracker() {
		return tracker;
	}

	public void setTracker(FlightTracker tracker) {
		this.tracker = tracker;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public Waypoint getDeparturePoint() {
		return departurePoint;
	}

	public void setDeparturePoint(Waypoint departurePoint) {
		this.departurePoint = departurePoint;
	}

	public Waypoint getArrivalPoint() {
		return arrivalPoint;
	}

	public void setArrivalPoint(Waypoint arrivalPoint) {
		this.arrivalPoint = arrivalPoint;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public Areas getAreas() {
		return areas;
	}

	/**
	 * The trail as a list of line segments.
	 */
	public static class Areas {
		private final List<List<LatLng>> segments = new ArrayList<List<LatLng>>();

		public void addSegment(List<LatLng> segment) {
			segments.add(segment);
		}

		public List<List<LatLng>> getSegments() {
			return segments;
		}
	}
}
