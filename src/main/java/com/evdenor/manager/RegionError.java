/*
 * Fixed set of region error codes, each holding a default description and a message that can be
 * changed.
 */
package com.evdenor.manager;

public enum RegionError {
	
	ERROR_MISSING_CALLBACK("Region Callback missing"),
	ERROR_INVALID_DATA("Region data invalid"),
	ERROR_MANDATORY_PARAMS_MISSING("Mandatory parameters are missing"),
	ERROR_INVALID_CUSTOM_PARAM_COUNT("Custom Parameters should be less than 5"),
	ERROR_EMPTY_REGION_OBJECT("Region object should not be empty"),
	ERROR_INVALID_RESPONSE_STATUS("Invalid Server Response"),
	ERROR_INVALID_STRING_LENGTH("Maximum String length allowed is 256");
	
	/**
	 * getMessage returns the message field, which starts as this description until setMessage is
	 * called.
	 */
	private String description;
	/**
	 * Set equal to description in the constructor; only setMessage changes it.
	 */
	private String message;
	
	RegionError(String desc) {
		this.description = desc;
		this.message = desc;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Enum constants are single shared instances, so a new message applies to every later
	 * getMessage call on that constant.
	 */
	protected void setMessage(String message) {
		this.message = message;
	}

}
