/*
 * Adds an arrival's belt and agent text to FlightInfo; as a subclass, it is serialized together
 * with the base fields when a row is stored whole.
 */
package com.zalrolia.sgflight.model;

/**
 * The arrival row: its baggage belt and handling agent.
 */
public class ArrivalFlight extends FlightInfo {
	private String belt;
	private String agent;

	public String getBelt() {
		return belt;
	}

	public void setBelt(String belt) {
		this.belt = belt;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}
}
