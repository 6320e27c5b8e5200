/*
 * Holds two string references, a master reference and the reference that points at it. Getters
 * read them back and toString prints them.
 */
package com.eltetra.css.engine;

import com.eltetra.util.StringUtils;

public class DependentObject 
{
	protected String masterReference;
	protected String referencedBy;
	
	/**
	 * Package-private, so only classes in this package can create one.
	 */
	DependentObject(String masterRef, String refBy)
	{
		this.masterReference = masterRef;
		this.referencedBy = refBy;
	}

	public String getMasterReference() {
		return masterReference;
	}

	public String getReferencedBy() {
		return referencedBy;
	}

	public String toString()
	{
		return "DependentObject[masterReference=" + StringUtils.singleQuote(this.masterReference) + "; referencedBy=" + StringUtils.singleQuote(this.referencedBy);
	}
	
	
	
}
