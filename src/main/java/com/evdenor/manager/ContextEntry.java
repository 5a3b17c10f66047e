/*
 * Mutable holder for one region event's data: a count, a string parameter map, identifiers,
 * labels, zone details and a callback type, filled through setters and read through getters.
 */
package com.evdenor.manager;

import common.RegionEventType;

import java.util.Map;

class ContextEntry {

	private int count;
	/**
	 * setParams stores the caller's map reference itself, so later changes to that map show
	 * through getParams and getCustomParams.
	 */
	private Map<String, String> params;
	private String id;
	private String name;
	private String label;
	private RegionEventType callback;
	private String source;
	private String zoneId;
	private String zoneName;
	/**
	 * Dwell time is kept as a String, not a number.
	 */
	private String dwellTime;

	public int getCount() {
		return count;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns the same map as getParams.
	 */
	public Map<String, String> getCustomParams() {
		return getParams();
	}

	public String getSource() {
		return source;
	}

	public String getZoneId() {
		return zoneId;
	}

	public String getZoneName() {
		return zoneName;
	}

	public String getDwellTime() {
		return dwellTime;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public void setCallback(RegionEventType callback) {
		this.callback = callback;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public void setDwellTime(String dwellTime) {
		this.dwellTime = dwellTime;
	}

}
