package com.zalrolia.sgflight.model;

/**
 * The arrival row: the belt is held in departureGate, the handling agent in actualTime.
 */
public class DepartureFlight extends FlightInfo {
	private String departureGate;
	private String actualTime;

	public String getDepartureGate() {
		return departureGate;
	}

	public void setDepartureGate(String departureGate) {
		this.departureGate = departureGate;
	}

	public String getActualTime() {
		return actualTime;
	}

	public void setActualTime(String actualTime) {
		this.actualTime = actualTime;
	}
}
