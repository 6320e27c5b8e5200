/*
 * Hook events with their configuration names. fromString matches ignoring case, so "posttask"
 * gives POST_TASK, and it returns null for null or unknown text.
 */
package com.eltetra.css.engine.hook;

public enum ETaskHookEvent {
	POST_TASK("PostTask"), 
	PRE_TASK("PreTask");
	
	private String text;

    private ETaskHookEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
    
    public static ETaskHookEvent fromString(String text) {
        if (text != null) {
          for (ETaskHookEvent b : ETaskHookEvent.values()) {
            if (text.equalsIgnoreCase(b.text)) {
              return b;
            }
          }
        }
        return null;
      }
}
