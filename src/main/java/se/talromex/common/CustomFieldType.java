package se.talromex.common;

import java.util.Date;

/**
 * Custom fields store their type as the name of one of these and their value as a string.
 */
public enum CustomFieldType {
	STRING,
	INTEGER,
	BOOLEAN,
	CHECKBOX,
	DATE,
	TIME,
	DATETIME,
	SELECT,
	DESCRIPTION,
	HEADER,
	OPTIONAL_HEADER,
	EMPTY,
	LINK,
	BUTTON,
	SIGNATURE,
	EVALUATION,
	OK_ACTION_NOTE,
	REFERENCE_VALUE;

	/**
	 * Parses a stored value. A null or empty value gives null. INTEGER gives a Long, BOOLEAN and
	 * CHECKBOX a Boolean, DATE, TIME and DATETIME a Date (stored as epoch milliseconds); every
	 * other type keeps the string. A value that does not parse throws NumberFormatException.
	 */
	public static Object getTypedValue(String value, CustomFieldType type) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		switch (type) {
		case INTEGER:
			return Long.valueOf(value);
		case BOOLEAN:
		case CHECKBOX:
			return Boolean.valueOf(value);
		case DATE:
		case TIME:
		case DATETIME:
			return new Date(Long.parseLong(value));
		default:
			return value;
		}
	}
}
