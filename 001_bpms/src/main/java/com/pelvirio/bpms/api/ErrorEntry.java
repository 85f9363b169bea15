/*
 * Read-only record of one error: its code, its type name, the offending parameter and the raw
 * input.
 */
package com.pelvirio.bpms.api;

public class ErrorEntry {
	
	public static final String DEFAULT_ERROR_CODE    = "00000";
	public static final String DEFAULT_ERROR_TYPE    = "UnknownError";
	
	private String errorCode;
	private String type;
	private String param;
	private String input;
    
    /**
     * Leaves param null; use the four-argument form when the error belongs to a named field.
     */
    public ErrorEntry(final String errorCode, final String type, final String input)
    {
    	this.errorCode = errorCode;
    	this.type = type;
    	this.input = input;
    }
    
    public ErrorEntry(final String errorCode, final String type, final String param, final String input)
    {
    	this(errorCode, type, input);
    	this.param = param;
    }

	public String getErrorCode() {
		return errorCode;
	}

	public String getType() {
		return type;
	}

	public String getParam() {
		return param;
	}

	public String getInput() {
		return input;
	}

}
