/*
 * Fields are filled by setters and start null; because rows are kept by Java serialization, the
 * field list is also the stored format.
 */
package com.zalrolia.sgflight.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of a flight board (cargo rows use it as is). Stored whole as a blob by FlightDatabase.
 * The type is "arr" or "dep", the direction of the row.
 */
public class FlightInfo implements Serializable {
	/**
	 * Adding, removing or retyping a field changes the default serialVersionUID, so blobs written
	 * before the change would fail to deserialize with InvalidClassException.
	 */
	private String date;
	/**
	 * This Date and the text date are set separately, and nothing here keeps them consistent.
	 */
	private Date scheduledTime;
	private String flightNo;
	private String city;
	private String airline;
	private String terminal;
	private String status;
	private String statusId;
	private String aircraft;
	private String cityCode;
	private String englishStatus;
	private String registration;
	/**
	 * Kept as text, unlike scheduledTime, so it is not parsed or compared here.
	 */
	private String estimatedTime;
	private String routeCode;
	/**
	 * A single string, not a list; any separator inside it is up to whoever sets it.
	 */
	private String codeshares;
	/**
	 * The setter does not check the value, so any string is accepted.
	 */
	private String type;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Date getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(Date scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public String getFlightNo() {
		return flightNo;
	}

	public void setFlightNo(String flightNo) {
		this.flightNo = flightNo;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getAircraft() {
		return aircraft;
	}

	public void setAircraft(String aircraft) {
		this.aircraft = aircraft;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getEnglishStatus() {
		return englishStatus;
	}

	public void setEnglishStatus(String englishStatus) {
		this.englishStatus = englishStatus;
	}

	public String getRegistration() {
		return registration;
	}

	public void setRegistration(String registration) {
		this.registration = registration;
	}

	public String getEstimatedTime() {
		return estimatedTime;
	}

	public void setEstimatedTime(String estimatedTime) {
		this.estimatedTime = estimatedTime;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public String getCodeshares() {
		return codeshares;
	}

	public void setCodeshares(String codeshares) {
		this.codeshares = codeshares;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
