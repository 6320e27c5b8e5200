package com.eltetra.repo.sp;

/**
 * Field types, each carrying its own name as text; the text, not the ordinal, is what fromString
 * matches against.
 */
public enum EFieldType {
    /// <summary>
    /// The field type is invalid.
    /// </summary>
    Invalid("Invalid"),

    /// <summary>
    /// The field contains an integer value.
    /// </summary>
    Integer("Integer"),

    /// <summary>
    /// The field contains a text value.
    /// </summary>
    Text("Text"),

    /// <summary>
    /// The field contains a note value.
    /// </summary>
    Note("Note"),

    /// <summary>
    /// The field contains a date and time value.
    /// </summary>
    DateTime("DateTime"),

    /// <summary>
    /// The field contains the ID of the list item.
    /// </summary>
    Counter("Counter"),

    /// <summary>
    /// The field represents a choice of values.
    /// </summary>
    Choice("Choice"),

    /// <summary>
    /// The field represents a foreign key.
    /// </summary>
    Lookup("Lookup"),

    /// <summary>
    /// The field represents a boolean value.
    /// </summary>
    Boolean("Boolean"),

    /// <summary>
    /// The field represents a decimal value.
    /// </summary>
    Number("Number"),

    /// <summary>
    /// The field represents a currency value.
    /// </summary>
    Currency("Currency"),

    /// <summary>
    /// The field represents a URI value.
    /// </summary>
    URL("URL"),

    /// <summary>
    /// The field is calculated based on the values of other fields.
    /// </summary>
    Computed("Computed"),

    /// <summary>
    /// The field represents cross-item Threading and the position of an item therein.
    /// </summary>
    Threading("Threading"),

    /// <summary>
    /// The field contains a GUID value.
    /// </summary>
    Guid("Guid"),

    /// <summary>
    /// The field represents a choice of multiple values.
    /// </summary>
    MultiChoice("MultiChoice"),

    /// <summary>
    /// The field is just like a Grid in any web-based HTML UI.
    /// </summary>
    GridChoice("GridChoice"),

    /// <summary>
    /// The field is calculated based on the values of other fields and the result can be of multiple field types.
    /// </summary>
    Calculated("Calculated"),

    /// <summary>
    /// The field contains the file leaf ref of a file.
    /// </summary>
    File("File"),

    /// <summary>
    /// The field contains the attachments to a list item.
    /// </summary>
    Attachments("Attachments"),

    /// <summary>
    /// The field represents a selection of users or groups.
    /// </summary>
    User("User"),

    /// <summary>
    /// The field represents a recurrence rule for a meeting.
    /// </summary>
    Recurrence("Recurrence"),

    /**
     * Carries no summary; it is matched by its text like the other constants.
     */
    CrossProjectLink("CrossProjectLink"),

    ModStat("ModStat"),

    /// <summary>
    /// The field represents the AllDayEvent property for this event item.
    /// </summary>
    AllDayEvent("AllDayEvent"),

    /// <summary>
    /// An error value is returned when the value cannot be returned.
    /// </summary>
    Error("Error");

    /**
     * Always equal to the constant's own name, so getText and name() return the same string.
     */
    private String text;

    EFieldType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Matches case-insensitively, so "text" and "TEXT" both give Text. Returns null for null input
     * or an unknown name rather than throwing, so callers must check for null.
     */
    public static EFieldType fromString(String text) {
        if (text != null) {
            for (EFieldType b : EFieldType.values()) {
                if (text.equalsIgnoreCase(b.text)) {
                    return b;
                }
            }
        }
        return null;
    }
}
