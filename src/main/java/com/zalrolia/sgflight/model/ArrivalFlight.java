package com.zalrolia.sgflight.model;

/**
 * The departure row: the check-in aisle is held in baggageClaim, the gate in arrivalGate, the
 * handling agent in actualTime, and whether online check-in is offered in delayed.
 */
public class ArrivalFlight extends FlightInfo {
	private String baggageClaim;
	private String arrivalGate;
	private String actualTime;
	private boolean delayed;

	public String getBaggageClaim() {
		return baggageClaim;
	}

	public void setBaggageClaim(String baggageClaim) {
		this.baggageClaim = baggageClaim;
	}

	public String getArrivalGate() {
		return arrivalGate;
	}

	public void setArrivalGate(String arrivalGate) {
		this.arrivalGate = arrivalGate;
	}

	public String getActualTime() {
		return actualTime;
	}

	public void setActualTime(String actualTime) {
		this.actualTime = actualTime;
	}

	public boolean getDelayed() {
		return delayed;
	}

	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}
}
