// Stands in for the SAX filter pipeline library; holds only what the project calls.
package com.puck.saxfilter;

/**
 * A pipeline stage could not be found, created or initialized.
 */
public class FilterInitializationException extends Exception {
	private static final long serialVersionUID = 1L;

	public FilterInitializationException(String message) {
		super(message);
	}

	public FilterInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
