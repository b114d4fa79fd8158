package com.zalrolia.sgflight.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One ATC station: its name, whether it is on air (selected), its channel id (code) and its
 * frequencies.
 */
public class Itinerary {
	private String name;
	private boolean selected;
	private String code;
	private final List<Detail> details = new ArrayList<Detail>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void addDetail(String facility, String frequency) {
		details.add(new Detail(facility, frequency));
	}

	public List<Detail> getDetails() {
		return details;
	}

	/**
	 * One facility of the station and its frequency.
	 */
	public static class Detail {
		private final String facility;
		private final String frequency;

		public Detail(String facility, String frequency) {
			this.facility = facility;
			this.frequency = frequency;
		}

		@Override
		public String toString() {
			return facility + " " + frequency;
		}
	}
}
