package com.zalrolia.sgflight.model;

/**
 * One airline of the directory: code in airportFrom, name in airportTo, terminal in cabinClass,
 * enquiry number in dateFrom, handling agent in airline, web address in dateTo.
 */
public class SearchCriteria {
	private String airportFrom;
	private String airportTo;
	private String cabinClass;
	private String dateFrom;
	private String airline;
	private String dateTo;
	private boolean hasCheckin;

	public String getAirportFrom() {
		return airportFrom;
	}

	public void setAirportFrom(String airportFrom) {
		this.airportFrom = airportFrom;
	}

	public String getAirportTo() {
		return airportTo;
	}

	public void setAirportTo(String airportTo) {
		this.airportTo = airportTo;
	}

	public String getCabinClass() {
		return cabinClass;
	}

	public void setCabinClass(String cabinClass) {
		this.cabinClass = cabinClass;
	}

	public String getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(String dateFrom) {
		this.dateFrom = dateFrom;
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	public String getDateTo() {
		return dateTo;
	}

	public void setDateTo(String dateTo) {
		this.dateTo = dateTo;
	}

	public void setHasCheckin(boolean hasCheckin) {
		this.hasCheckin = hasCheckin;
	}
}
