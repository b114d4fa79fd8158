package com.zalrolia.sgflight.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * An airport of a radar flight: city in type, name, IATA code, position, and its time zone as
 * label (offset hours text) and sequence (offset in seconds).
 */
public class Waypoint {
	private String type;
	private String name;
	private String code;
	private LatLng position;
	private String label;
	private int sequence;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
