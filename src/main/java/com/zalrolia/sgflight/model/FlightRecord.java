/*
 * Gathers what the radar screen shows about one selected flight: the live FlightTracker it came
 * from, airline and aircraft, two Airport ends, six timestamps and a Trail of map line segments.
 * It is a plain mutable holder with no checks, so fields stay null or 0 until set, and only the
 * trail is created up front. Callers fill it through the setters and through
 * getTrail().addSegment, then read it back to draw the details and the polylines.
 */
package com.zalrolia.sgflight.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one radar flight: airline, aircraft, both airports, the scheduled, real and
 * estimated times (epoch seconds, 0 when unknown) and the trail.
 */
public class FlightRecord {
	/**
	 * The live position this record details; RadarTest reads it back through the radar screen's
	 * record to compare it with the tapped marker.
	 */
	private FlightTracker tracker;
	private String airline;
	private String aircraftModel;
	private Airport departurePoint;
	private Airport arrivalPoint;
	/**
	 * All six times share one rule: a known time is told from an unknown one by comparing with 0,
	 * never with null.
	 */
	private long scheduledDeparture;
	private long scheduledArrival;
	private long realDeparture;
	private long realArrival;
	private long estimatedDeparture;
	private long estimatedArrival;
	/**
	 * Final and created with the record, so getTrail never returns null and every caller shares
	 * and fills the same Trail.
	 */
	private final Trail trail = new Trail();

	public FlightTracker getTracker() {
		return tracker;
	}

	public void setTracker(FlightTracker tracker) {
		this.tracker = tracker;
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	public String getAircraftModel() {
		return aircraftModel;
	}

	public void setAircraftModel(String aircraftModel) {
		this.aircraftModel = aircraftModel;
	}

	public Airport getDeparturePoint() {
		return departurePoint;
	}

	public void setDeparturePoint(Airport departurePoint) {
		this.departurePoint = departurePoint;
	}

	public Airport getArrivalPoint() {
		return arrivalPoint;
	}

	public void setArrivalPoint(Airport arrivalPoint) {
		this.arrivalPoint = arrivalPoint;
	}

	public long getScheduledDeparture() {
		return scheduledDeparture;
	}

	public void setScheduledDeparture(long scheduledDeparture) {
		this.scheduledDeparture = scheduledDeparture;
	}

	public long getScheduledArrival() {
		return scheduledArrival;
	}

	public void setScheduledArrival(long scheduledArrival) {
		this.scheduledArrival = scheduledArrival;
	}

	public long getRealDeparture() {
		return realDeparture;
	}

	public void setRealDeparture(long realDeparture) {
		this.realDeparture = realDeparture;
	}

	public long getRealArrival() {
		return realArrival;
	}

	public void setRealArrival(long realArrival) {
		this.realArrival = realArrival;
	}

	public long getEstimatedDeparture() {
		return estimatedDeparture;
	}

	public void setEstimatedDeparture(long estimatedDeparture) {
		this.estimatedDeparture = estimatedDeparture;
	}

	public long getEstimatedArrival() {
		return estimatedArrival;
	}

	public void setEstimatedArrival(long estimatedArrival) {
		this.estimatedArrival = estimatedArrival;
	}

	public Trail getTrail() {
		return trail;
	}

	/**
	 * The trail as a list of line segments.
	 */
	public static class Trail {
		private final List<List<LatLng>> segments = new ArrayList<List<LatLng>>();

		/**
		 * The list is stored as given, not copied, so later changes to it show in the trail;
		 * segments keep the order they were added in.
		 */
		public void addSegment(List<LatLng> segment) {
			segments.add(segment);
		}

		/**
		 * Returns the backing list itself, so callers can read or change it in place.
		 */
		public List<List<LatLng>> getSegments() {
			return segments;
		}
	}
}
