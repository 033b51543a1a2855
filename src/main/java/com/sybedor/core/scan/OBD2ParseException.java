/*
 * Checked exception that pairs an OBD2ParseError kind with an optional message.
 */
package com.sybedor.core.scan;

public class OBD2ParseException extends Exception {
	
	private final OBD2ParseError error;

	public OBD2ParseException(OBD2ParseError err) {
		super();
		this.error = err;
	}

	public OBD2ParseException(OBD2ParseError err, String message) {
		super(message);
		this.error = err;
	}

}
