/*
 * Adds a departure's aisle, gate and agent text and its check-in flag to FlightInfo; it is
 * serialized together with the base fields when a row is stored whole.
 */
package com.zalrolia.sgflight.model;

/**
 * The departure row: its check-in aisle, gate, handling agent, and whether online check-in is
 * offered.
 */
public class DepartureFlight extends FlightInfo {
	private String aisle;
	private String gate;
	private String agent;
	private boolean hasCheckin;

	public String getAisle() {
		return aisle;
	}

	public void setAisle(String aisle) {
		this.aisle = aisle;
	}

	public String getGate() {
		return gate;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	/**
	 * False until setHasCheckin(true) is called.
	 */
	public boolean hasCheckin() {
		return hasCheckin;
	}

	public void setHasCheckin(boolean hasCheckin) {
		this.hasCheckin = hasCheckin;
	}
}
