/*
 * Plain holder for one airline directory entry, filled through its setters; every field starts
 * null, or false for hasCheckin, until it is set.
 */
package com.zalrolia.sgflight.model;

/**
 * One airline of the directory: its code, name, terminal, enquiry number, handling agent and
 * web address.
 */
public class Airline {
	/**
	 * The code is stored as given; no case or length rule is applied here.
	 */
	private String code;
	private String name;
	private String terminal;
	private String enquiry;
	private String agent;
	/**
	 * Kept as text exactly as given; nothing here checks its form.
	 */
	private String url;
	private boolean hasCheckin;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getEnquiry() {
		return enquiry;
	}

	public void setEnquiry(String enquiry) {
		this.enquiry = enquiry;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHasCheckin(boolean hasCheckin) {
		this.hasCheckin = hasCheckin;
	}
}
