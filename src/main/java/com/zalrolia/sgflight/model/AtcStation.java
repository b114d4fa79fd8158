/*
 * Holds one ATC station, with its facility frequencies appended by addDetail in call order.
 */
package com.zalrolia.sgflight.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One ATC station: its name, whether it is on air, its channel id and its frequencies.
 */
public class AtcStation {
	private String name;
	private boolean running;
	private String channelId;
	/**
	 * Created empty with the station, so getDetails never returns null.
	 */
	private final List<Detail> details = new ArrayList<Detail>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void addDetail(String facility, String frequency) {
		details.add(new Detail(facility, frequency));
	}

	public List<Detail> getDetails() {
		// Returns the live list, not a copy, so changes a caller makes show up in the station.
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
			// Worked: facility "Tower" and frequency "118.6" give "Tower 118.6"; a null part
			// prints as "null".
			return facility + " " + frequency;
		}
	}
}
