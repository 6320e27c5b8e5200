package com.eltetra.repo.sp;

/**
 * One field value sent with an upload; serialized by Jackson through its getters.
 */
public class SPField {

	private String displayName;
	private String userName;
	private String value;
	private EFieldType fieldType;

	/**
	 * The getter names set the JSON property names (displayName, userName, value, fieldType);
	 * renaming a getter renames the field that is sent.
	 */
	public SPField(String displayName, String userName, String value, EFieldType fieldType) {
		this.displayName = displayName;
		this.userName = userName;
		this.value = value;
		this.fieldType = fieldType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUserName() {
		return userName;
	}

	public String getValue() {
		return value;
	}

	public EFieldType getFieldType() {
		return fieldType;
	}
}
