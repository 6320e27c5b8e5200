/*
 * Task lifecycle states, each holding its own name as the text used for parsing and display.
 */
package com.eltetra.css.engine;

public enum ETaskStatus {
	INITIALIZING("INITIALIZING"),
	RUNNING("RUNNING"),
	COMPLETE("COMPLETE");
	
	
	private String text;
	
	ETaskStatus(String text) {
        this.text = text;
    }
	public String getText() {
        return this.text;
    }
	
	/**
	 * Matches the text ignoring case and returns null for null or unrecognized input.
	 */
	public static ETaskStatus fromString(String text) 
	{
        if (text != null) {         
            for (ETaskStatus b : ETaskStatus.values()) {
                if (text.equalsIgnoreCase(b.text)) {
                    return b;
                }
            }
        }
		return null;
	}

}
