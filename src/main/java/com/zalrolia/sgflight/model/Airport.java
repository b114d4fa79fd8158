/*
 * Plain holder for a radar flight's airport; RadarActivity reads the name, code, city and both
 * offsets to print local times.
 */
package com.zalrolia.sgflight.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * An airport of a radar flight: city, name, IATA code, position, and its time zone offset as
 * hours text and in seconds.
 */
public class Airport {
	private String city;
	private String name;
	private String code;
	private LatLng position;
	/**
	 * Shown after "GMT" by RadarActivity, which adds "+" unless the text starts with "-".
	 */
	private String offsetHours;
	/**
	 * Seconds added to epoch seconds before formatting in GMT; 3600 moves a time one hour later.
	 */
	private int offset;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getOffsetHours() {
		return offsetHours;
	}

	public void setOffsetHours(String offsetHours) {
		this.offsetHours = offsetHours;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
