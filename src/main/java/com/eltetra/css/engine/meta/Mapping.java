/*
 * Holder for one configured mapping: source name, target name and raw cascades text.
 */
package com.eltetra.css.engine.meta;

public class Mapping {
	public String Source;
	public String Target;
	public String Cascades;
}
