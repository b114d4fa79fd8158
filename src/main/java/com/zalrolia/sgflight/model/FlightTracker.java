/*
 * Holds one aircraft's latest radar state (position, heading, altitude and speed) together with
 * the names and airports it flies under, as a plain mutable bean with no validation. RadarTest
 * reads one back as each map marker's tag, titles markers by its flight number and matches search
 * suggestions against both flight number and callsign. Numbers default to 0 and references to null
 * until a setter runs.
 */
package com.zalrolia.sgflight.model;

import java.util.Date;

/**
 * One flight on the radar: its live position and the names it is known by.
 */
public class FlightTracker {
	private String id;
	/**
	 * Degrees, compared in RadarTest with the LatLng points of the flight's trail.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Compared modulo 360 in RadarTest, so 358 and 2 count as 4 apart.
	 */
	private int heading;
	/**
	 * RadarTest allows 1500 between two fetches of the same flight, since the aircraft keeps
	 * climbing or descending.
	 */
	private int altitude;
	/**
	 * Markers show speed × 1.852 as km/h, so this value is in knots.
	 */
	private int speed;
	private String aircraftType;
	private String registration;
	/**
	 * A Date, unlike the epoch-second longs that FlightRecord uses for its times.
	 */
	private Date timestamp;
	private String origin;
	private String destination;
	/**
	 * Becomes the marker title; with the callsign it is one of the two names that search
	 * suggestions match.
	 */
	private String flightNumber;
	private String callsign;
	private String gate;
	private Date departureTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public String getAircraftType() {
		return aircraftType;
	}

	public void setAircraftType(String aircraftType) {
		this.aircraftType = aircraftType;
	}

	public String getRegistration() {
		return registration;
	}

	public void setRegistration(String registration) {
		this.registration = registration;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public String getCallsign() {
		return callsign;
	}

	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}

	public String getGate() {
		return gate;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}

	public Date getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(Date departureTime) {
		this.departureTime = departureTime;
	}
}
